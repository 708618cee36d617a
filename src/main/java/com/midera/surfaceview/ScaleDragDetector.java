/*
 * onTouchEvent gives each event to the ScaleGestureDetector first, then follows the mean position
 * of the pointers to find drags. Pinch results come back through onScale. A VelocityTracker lives
 * from ACTION_DOWN until UP or CANCEL and is recycled at the end. The listener gets drag deltas,
 * scale factor with focus, and fling position with negated velocities. onTouchEvent returns true
 * on every path, so the view keeps receiving the gesture.
 */
package com.midera.surfaceview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into drag, pinch-zoom and fling callbacks. A drag follows the centre of all
 * pointers and starts once it has moved past the touch slop; a fling is reported when the drag
 * ends fast enough.
 */
public class ScaleDragDetector implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * This detector is its own scale listener, so the onScale methods below receive its callbacks.
     */
    private final ScaleGestureDetector mScaleDetector;
    private final OnGestureListener mListener;
    /**
     * In pixels, scaled for screen density; a drag starts once the centre has moved this far from
     * the last stored point.
     */
    private final float mTouchSlop;
    /**
     * In pixels per second; a drag that ends slower than this gives no fling.
     */
    private final float mMinimumVelocity;
    /**
     * Exists only between ACTION_DOWN and UP or CANCEL, hence the null checks.
     */
    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    /**
     * The pointer centre at the last drag step or pointer change; drag deltas are measured from
     * it.
     */
    private float mLastTouchX, mLastTouchY;

    /**
     * Each view gets its own detector, so gestures reach that view's listener.
     */
    public static ScaleDragDetector GetInstance(Context context, OnGestureListener listener) {
        return new ScaleDragDetector(context, listener);
    }

    public ScaleDragDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mScaleDetector = new ScaleGestureDetector(context, this);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event, including pointer down and up, before the drag
        // logic runs.
        mScaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // A lifting pointer is left out of the centre, so the drag does not jump when it goes.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        // count is never zero: on ACTION_UP the one pointer is still counted, and POINTER_UP skips
        // one of at least two. For example, fingers at x=100 and x=300 give 200; when the one at
        // 300 lifts, the centre becomes 100.
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skip) {
                sumX += ev.getX(i);
                sumY += ev.getY(i);
                count++;
            }
        }
        float x = sumX / count;
        float y = sumY / count;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new tracker per gesture, so velocity never mixes two gestures.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mIsDragging = false;
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Resetting the reference here means adding or removing a finger is not reported
                // as a drag.
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mIsDragging) {
                    // Until the slop is reached the reference is not moved, so small moves add up.
                    // With slop 8, a move of (6,6) gives 8.49 and starts the drag with that whole
                    // delta. Once started, dragging stays true until UP or CANCEL.
                    mIsDragging = Math.hypot(dx, dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    mListener.onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    if (mVelocityTracker != null) {
                        // Apart from down and up, only moves made while dragging feed the tracker.
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    // 1000 gives pixels per second, the same unit as mMinimumVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity();
                    float vY = mVelocityTracker.getYVelocity();
                    // Either axis alone is enough: with vX = -500, vY = 20 and a minimum of 50, a
                    // fling is reported.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                        // Both velocities are passed with their sign flipped.
                        mListener.onFling(x, y, -vX, -vY);
                    }
                }
                // fall through: the gesture is over either way
            case MotionEvent.ACTION_CANCEL:
                // UP falls through to here, so both UP and CANCEL end the drag and free the
                // tracker.
                mIsDragging = false;
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // Returning false makes ScaleGestureDetector keep the old span, so the next factor is
        // measured from the last accepted one.
        if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
            return false;
        }
        mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the scale gesture go on to onScale.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
