/*
 * Turns pen down, move and up events into drawable stroke records, each holding an Android Path
 * with the color, pixel width, pen model and book and page IDs of the moment it was started. Every
 * input point also gets a tiny filled circle marker, and markers are stored with pen model -1 next
 * to the strokes. In pen model 0, points pass through a six-point buffer and are smoothed with
 * quadratic curves, and at pen lift the last points may become a filled tapered tail. Other models
 * draw each point at once and split a stroke after 300 moves. draws and draws2 render the two
 * record lists with one shared Paint, and undo and redo move groups of records between mPathList
 * and a redo list.
 */
package com.midera.surfaceview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 普通笔
 */
public class NormalPen extends BasePen {

    private static final String TAG = "NormalPen";
    /**
     * Receives every record that is created; draws renders it, and undo, redo and clear change it.
     */
    public List<DrawPath> mPathList = Collections.synchronizedList(new ArrayList<DrawPath>());
    /**
     * Receives the same records as mPathList and is drawn by draws2, but undo and redo never touch
     * it; only clear empties it.
     */
    public List<DrawPath> mPathList2 = Collections.synchronizedList(new ArrayList<DrawPath>());
    /**
     * Redo stack; undo pushes records newest first, so popping from the end restores them in their
     * original order.
     */
    private List<DrawPath> mSavePathList = new ArrayList<DrawPath>();
    private Paint sPaint;
    private String penColor = "#FF0000";//画笔颜色
    private String doodleColor = "#ff000000";//涂鸦颜色
    /**
     * After setPenWidth this holds a pixel width, and the taper offsets use half of it.
     */
    private float penWidth = 2.53125f;//画笔宽度
    private float doodleWidth = 20.0f;//涂鸦宽度
    /**
     * Record that quadToMove extends; conversion replaces it with the taper record.
     */
    private DrawPath mCurrentPath;
    private Bitmap mBitmap;

    /**
     * Reused copy of mPathList that doPreDraw iterates, so records added by input events during a
     * frame do not disturb the loop.
     */
    private List<DrawPath> mPathListSnapshot = new CopyOnWriteArrayList<>();

    private List<DrawPath> mPathList2Snapshot = new CopyOnWriteArrayList<>();
    private boolean isDoodle = false;
    /**
     * Radius of the marker circles that addMarker, addUpMarker and addPressureMarker drop at each
     * input point.
     */
    private float radius = 0.1f;
    private static int lastListSize;
    private int sPaintNumber;
    private int penModel;
    /**
     * When true, every record is filled rather than stroked, whatever its pen model.
     */
    private boolean isOpenOriginal = false;
    /**
     * Point buffer for pen model 0; between onMove calls it never holds more than five points.
     */
    private List<MyDot> mDots = new ArrayList<>();
    /**
     * Counts moves since the last onDown so that onMove can split a stroke at 300.
     */
    private int moveNumber;
    /**
     * Width as passed to setPenWidth, before density scaling; conversion uses it for its taper
     * threshold.
     */
    private float penWidthOriginal;
    private int mCurrentPageID;
    private int mCurrentBookID;
    private Context mContext;

    public NormalPen(Context applicationContext) {

        // Must be assigned before transformWidth runs a few lines below, because transformWidth
        // reads the display density through this context.
        mContext = applicationContext;

        sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sPaint.setColor(Color.parseColor(penColor));
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        sPaint.setDither(true);
        // Paint starts at density × 0.75 pixels, e.g. 1.5 px at density 2.
        sPaint.setStrokeWidth(transformWidth(1f));
        sPaint.setAntiAlias(true);
        sPaint.setStrokeCap(Paint.Cap.ROUND);//点
        sPaint.setStrokeMiter(1);
    }

    /**
     * One drawable item: a stroke, a point marker or a taper shape, and pen model -1 marks the
     * last two kinds so they are drawn filled and grouped with their stroke by undo and redo.
     */
    private static class DrawPath {

        public float width;
        public String color;
        public Path path;
        public int bookID;
        public int pageID;
        public int penModel;

        public DrawPath(int bookID, int pageID) {
            this.bookID = bookID;
            this.pageID = pageID;
        }
    }

    @Override
    public void setOpenOriginal(boolean isOpenOriginal) {
        this.isOpenOriginal = isOpenOriginal;
    }

    @Override
    public boolean isOpenOriginal() {
        return isOpenOriginal;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }


    @Override
    public void setCurrentPageID(int bookID, int pageID) {
        this.mCurrentPageID = pageID;
        this.mCurrentBookID = bookID;
    }

    @Override
    public void setCurrentPenModel(int penModel) {
        this.penModel = penModel;
    }

    private float transformWidth(float width) {

        // Converts a logical width to pixels as width × density × 0.75, e.g. width 2 at density 3
        // gives 4.5.
        float density = mContext.getResources().getDisplayMetrics().density;
        Log.i(TAG, "transformWidth: width=" + width + "///density=" + density);
        return width * density * 0.75f;
    }

    /**
     * Selects the handwriting color and width pair, which getPenColor, getPenWidth, the setters
     * and new strokes then use.
     */
    public void switchHandWrite() {
        isDoodle = false;
        sPaint.setStrokeCap(Paint.Cap.ROUND);
        sPaint.setStrokeWidth(penWidth);
    }

    public void switchDoodle() {
        isDoodle = true;
        sPaint.setStrokeCap(Paint.Cap.SQUARE);
        sPaint.setStrokeWidth(doodleWidth);
    }

    @Override
    public void setPenColor(String color) {
        if (sPaint != null) {
            // Skips the work when the color already matches the current mode's color.
            if (!getPenColor().equals(color))
                try {
                    sPaint.setColor(Color.parseColor(color));
                    if (isDoodle) {
                        doodleColor = color;
                    } else {
                        penColor = color;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Color.parseColor throws on a string it cannot read; the paint falls back to
                    // opaque black and the stored color keeps its old value.
                    sPaint.setColor(0xff000000);
                }
        }
    }

    @Override
    public void setPenColor(int color) {
        if (sPaint != null) {
            if (!penColor.equals(color)) {
                try {
                    sPaint.setColor(color);
                    // Stores the color as eight uppercase hex digits in ARGB order, e.g.
                    // 0xFFFF0000 becomes "#FFFF0000", a form Color.parseColor reads back when
                    // drawing.
                    String hexColor = String.format("#%08X", (0xFFFFFFFF & color));
                    if (isDoodle) {
                        doodleColor = hexColor;
                    } else {
                        penColor = hexColor;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sPaint.setColor(0xff000000);
                }
            }
        }
    }

    @Override
    public void setPenWidth(float width) {
        // A width of exactly 1 is raised to 1.3 before anything else uses it.
        if (width == 1) {
            width = 1.3f;
        }
        penWidthOriginal = width;
        Log.i(TAG, "setPenWidth width: " + width);
        if (sPaint != null) {
            if (penWidth != width) {
                // Only the pixel value reaches the paint and the stored width; e.g. 2 at density 2
                // stores 3.0.
                width = transformWidth(width);
                Log.i(TAG, "setPenWidth: " + width);
                sPaint.setStrokeWidth(width);
                if (isDoodle) {
                    doodleWidth = width;
                } else {
                    penWidth = width;
                }
            }
        }
    }

    @Override
    public String getPenColor() {
        return isDoodle ? doodleColor : penColor;
    }

    /**
     * 返回笔宽
     */
    @Override
    public float getPenWidth() {
        return isDoodle ? doodleWidth : penWidth;
    }

    /**
     * 按下事件 落笔
     *
     * @param x
     * @param y
     */
    @Override
    public void onDown(float x, float y, int force, Canvas canvas) {
        // The down marker is added before the new stroke, so undo of this stroke leaves it in
        // place.
        addMarker(x, y);
        if (mDots.size() > 0) {
            // Points still buffered from before are flushed into the old record before
            // mCurrentPath is replaced.
            forDotData(2);
        }
        mDots.clear();
        mLastX = 0;
        mLastY = 0;
        mCurrentPath = new DrawPath(mCurrentBookID, mCurrentPageID);
        mCurrentPath.color = isDoodle ? doodleColor : penColor;
        mCurrentPath.width = isDoodle ? doodleWidth : penWidth;
        mCurrentPath.penModel = penModel;
        mCurrentPath.path = new Path();
        mCurrentPath.path.moveTo(x, y);
        // Added to both lists at once, so later quadTo calls on this Path show up in both draw
        // passes.
        mPathList.add(mCurrentPath);
        mPathList2.add(mCurrentPath);
        mLastX = x;
        mLastY = y;
        moveNumber = 0;

    }

    private void addMarker(float x, float y) {
        DrawPath dotPath = new DrawPath(mCurrentBookID, mCurrentPageID);
        dotPath.color = "#000000";
        dotPath.penModel = -1;
        dotPath.width = radius;
        dotPath.path = new Path();
        dotPath.path.moveTo(x, y);
        dotPath.path.addCircle(x, y, radius, Path.Direction.CW);
        mPathList.add(dotPath);
        mPathList2.add(dotPath);
    }

    private void addPressureMarker(float x, float y, int pressTag) {
        DrawPath dotPath = new DrawPath(mCurrentBookID, mCurrentPageID);
        dotPath.color = "#000000";
        switch (pressTag) {
            case 1:
                dotPath.color = "#FFFFFF";
                break;

            case 2:
                dotPath.color = "#DD13F3";
                break;

            case 3:
                dotPath.color = "#1AD9EA";
                break;


        }

        dotPath.penModel = -1;
        dotPath.width = radius;
        dotPath.path = new Path();
        dotPath.path.moveTo(x, y);
        dotPath.path.addCircle(x, y, pressTag == 3 ? radius * 2 : radius, Path.Direction.CW);
        mPathList.add(dotPath);
        mPathList2.add(dotPath);
    }


    private void addUpMarker(float x, float y) {
        DrawPath dotPath = new DrawPath(mCurrentBookID, mCurrentPageID);
        dotPath.color = "#FF001AFF";
        dotPath.penModel = -1;
        dotPath.width = radius;
        dotPath.path = new Path();
        dotPath.path.moveTo(x, y);
        dotPath.path.addCircle(x, y, radius, Path.Direction.CW);
        mPathList.add(dotPath);
        mPathList2.add(dotPath);
    }


    /**
     * 滑动事件 中间点
     *
     * @param x
     * @param y
     */
    @Override
    public void onMove(float x, float y, int force, Canvas canvas) {
        addMarker(x, y);
        // In pen model 0 a point is drawn only once five newer points follow it, which leaves the
        // last points for onUp to smooth or taper.
        if (penModel == 0) {
            mDots.add(new MyDot(x, y, force));
            forDotData(1);
        } else {
            quadToMove(x, y);
            moveNumber++;
            // At the 300th move the stroke is ended and a new one starts at the same point, adding
            // an up and a down marker there and resetting moveNumber.
            if (moveNumber == 300) {
                onUp(x, y, 0, canvas);
                onDown(x, y, force, canvas);
            }
        }
    }

    @Override
    public void onMove(float x, float y, int force, int pressure, Canvas canvas) {
        // A pressure value other than 1 draws a marker colored by addPressureMarker; 1 uses the
        // default black marker.
        if (pressure != 1) {
            addPressureMarker(x, y, pressure);
        } else {
            addMarker(x, y);
        }


        // Same path handling as the three-argument onMove, but without the 300-move split.
        if (penModel == 0) {
            mDots.add(new MyDot(x, y, force));
            forDotData(1);
        } else {
            quadToMove(x, y);
        }


    }

    private void forDotData(int operate) {
        if (operate == 1) {
            // When the sixth point arrives the oldest one is drawn and dropped, e.g. buffer p0..p5
            // draws p0 and keeps p1..p5.
            if (mDots.size() == 6) {
                MyDot dot = mDots.get(0);
                quadToMove((float) dot.x, (float) dot.y);
                mDots.remove(0);
            }

        }

        if (operate == 2) {
            // Exactly six points means onUp added a sixth to a full buffer: the first two are
            // drawn plainly and conversion decides how to finish the last four.
            if (mDots.size() == 6) {
                quadToMove((float) mDots.get(0).x, (float) mDots.get(0).y);
                quadToMove((float) mDots.get(1).x, (float) mDots.get(1).y);
                conversion();
            } else {
                // Fewer than six points are all drawn in order, e.g. a three-move stroke flushes
                // three moves plus the lift point.
                for (MyDot mDot : mDots) {
                    quadToMove((float) mDot.x, (float) mDot.y);
                }
            }
        }
    }

    private double getSqrt(MyDot dot2, MyDot dot1) {
        return Math.sqrt((dot2.x - dot1.x) * (dot2.x - dot1.x) + (dot2.y - dot1.y) * (dot2.y - dot1.y));
    }

    private void conversion() {

        // Builds the first buffered point plus five midpoints of neighbouring points, and then the
        // four gaps between consecutive midpoints.
        MyDot curDotCenterID0 = mDots.get(0);
        MyDot curDotCenterID1 = midpoint(mDots.get(1), mDots.get(0));
        MyDot curDotCenterID2 = midpoint(mDots.get(2), mDots.get(1));
        MyDot curDotCenterID3 = midpoint(mDots.get(3), mDots.get(2));
        MyDot curDotCenterID4 = midpoint(mDots.get(4), mDots.get(3));
        MyDot curDotCenterID5 = midpoint(mDots.get(5), mDots.get(4));
        float sqrtV1 = (float) getSqrt(curDotCenterID2, curDotCenterID1);
        float sqrtV2 = (float) getSqrt(curDotCenterID3, curDotCenterID2);
        float sqrtV3 = (float) getSqrt(curDotCenterID4, curDotCenterID3);
        float sqrtV4 = (float) getSqrt(curDotCenterID5, curDotCenterID4);
        if (sqrtV1 == Double.NaN) {
            noNeedHandle();
            return;
        }

        if (sqrtV2 == Double.NaN) {
            sqrtV2 = 0;
        }

        if (sqrtV3 == Double.NaN) {
            sqrtV3 = 0;
        }

        if (sqrtV4 == Double.NaN) {
            sqrtV4 = 0;
        }

        float sumSqrt = sqrtV1 + sqrtV2 + sqrtV3 + sqrtV4;
        // Taper only if the four gaps add up to more than 8 times the logical width and they grow
        // step by step, or the later gaps carry most of the length, and the first three midpoints
        // are distinct, so the taper has its starting tangent pairs.
        if (sumSqrt > penWidthOriginal * 8 && (isIncreasing(sqrtV1, sqrtV2, sqrtV3, sqrtV4) ||
            sumSqrt / 4 < sqrtV2 || sumSqrt / 2 < sqrtV3 + sqrtV4) &&
            !CGPointEqualToPoint(curDotCenterID0, curDotCenterID1) && !CGPointEqualToPoint(curDotCenterID1, curDotCenterID2)) {
            mCurrentPath = new DrawPath(mCurrentBookID, mCurrentPageID);
            mCurrentPath.path = new Path();
            mCurrentPath.color = isDoodle ? doodleColor : penColor;
            // Taper records are filled shapes with pen model -1, so undo removes them together
            // with their stroke.
            mCurrentPath.width = 0.1f;
            mCurrentPath.penModel = -1;
            // The condition above keeps points 0, 1 and 2 distinct, so tangent0 and tangent1 are
            // never null here.
            List<MyDot> tangent0 = thirdPointFrom(curDotCenterID0, curDotCenterID1, penWidth / 2.0f);
            List<MyDot> tangent1 = thirdPointFrom(curDotCenterID1, curDotCenterID2, penWidth / 2.0f);
            thirdPointFrom(curDotCenterID2, curDotCenterID3, penWidth / 2.0f);
            List<MyDot> tangent3 = thirdPointFrom(curDotCenterID3, curDotCenterID4, penWidth / 2.0f);
            List<MyDot> tangent4 = thirdPointFrom(curDotCenterID4, curDotCenterID5, penWidth / 2.0f);
            // The tip is the last midpoint before two coinciding ones, because thirdPointFrom
            // returns null for a zero-length segment.
            if (tangent3 == null) {
                addQuadEndPath(tangent0, tangent1, midpoint(mDots.get(3), mDots.get(2)));
            } else if (tangent4 == null) {
                addQuadEndPath(tangent0, tangent1, midpoint(mDots.get(4), mDots.get(3)));
            } else {
                if (tangent0 == null) {
                    noNeedHandle();
                } else {
                    addQuadEndPath(tangent0, tangent1, midpoint(mDots.get(5), mDots.get(4)));
                }
            }

            mPathList.add(mCurrentPath);
            mPathList2.add(mCurrentPath);

        } else {
            noNeedHandle();
        }
    }

    private void noNeedHandle() {
        // Draws buffered points 2 to 5 as plain curve segments, after forDotData has drawn points
        // 0 and 1.
        quadToMove((float) mDots.get(2).x, (float) mDots.get(2).y);
        quadToMove((float) mDots.get(3).x, (float) mDots.get(3).y);
        quadToMove((float) mDots.get(4).x, (float) mDots.get(4).y);
        quadToMove((float) mDots.get(5).x, (float) mDots.get(5).y);
    }

    private void addEndPath(List<MyDot> tangentCache, MyDot dotEnd) {

        mCurrentPath.path.moveTo((float) dotEnd.x, (float) dotEnd.y);
        mCurrentPath.path.lineTo((float) tangentCache.get(1).x, (float) tangentCache.get(1).y);
        mCurrentPath.path.lineTo((float) tangentCache.get(0).x, (float) tangentCache.get(0).y);
        mCurrentPath.path.lineTo((float) dotEnd.x, (float) dotEnd.y);
    }

    private void addQuadEndPath(List<MyDot> tangentCacheV1, List<MyDot> tangentCacheV, MyDot dotEnd) {

        // Outlines a wedge: a line across the two offset points of the first pair, then quadratic
        // curves to the tip and back, both using the second point of the next pair as control.
        mCurrentPath.path.moveTo((float) tangentCacheV1.get(0).x, (float) tangentCacheV1.get(0).y);
        mCurrentPath.path.lineTo((float) tangentCacheV1.get(1).x, (float) tangentCacheV1.get(1).y);
        mCurrentPath.path.quadTo((float) tangentCacheV.get(1).x, (float) tangentCacheV.get(1).y, (float) dotEnd.x, (float) dotEnd.y);
        mCurrentPath.path.quadTo((float) tangentCacheV.get(1).x, (float) tangentCacheV.get(1).y, (float) tangentCacheV1.get(0).x, (float) tangentCacheV1.get(0).y);
    }

    private void addQuadEndPath(List<MyDot> tangent0, MyDot dotv2, MyDot dotv1, MyDot dotv0) {

        mCurrentPath.path.moveTo((float) tangent0.get(0).x, (float) tangent0.get(0).y);
        mCurrentPath.path.lineTo((float) tangent0.get(1).x, (float) tangent0.get(1).y);
        mCurrentPath.path.cubicTo((float) dotv2.x, (float) dotv2.y, (float) dotv1.x, (float) dotv1.y, (float) dotv0.x, (float) dotv0.y);
        mCurrentPath.path.cubicTo((float) dotv1.x, (float) dotv1.y, (float) dotv2.x, (float) dotv2.y, (float) tangent0.get(0).x, (float) tangent0.get(0).y);
    }

    private float mLastX;//上一次点的坐标
    private float mLastY;

    private void quadToMove(float x, float y) {
        if (mCurrentPath == null) {
            mCurrentPath = new DrawPath(mCurrentBookID, mCurrentPageID);
            mCurrentPath.color = isDoodle ? doodleColor : penColor;
            mCurrentPath.width = isDoodle ? doodleWidth : penWidth;
            mCurrentPath.penModel = penModel;
            mCurrentPath.path = new Path();
            mCurrentPath.path.moveTo(x, y);
        }
        if (mCurrentPath.path == null) {
            return;
        }

        // Midpoint smoothing: the previous point is the control and the curve ends halfway to the
        // new point, e.g. last (0,0) and new (10,4) give quadTo(0,0,5,2).
        mCurrentPath.path.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);

        mLastX = x;
        mLastY = y;
    }

    private MyDot midpoint(MyDot dot1, MyDot dot2) {
        // The result keeps the force of the first argument.
        return new MyDot((dot1.x + dot2.x) / 2, (dot1.y + dot2.y) / 2, dot1.force);
    }

    /**
     * 抬笔
     *
     * @param x
     * @param y
     */
    @Override
    public void onUp(float x, float y, int force, Canvas canvas) {

        addUpMarker(x, y);
        if (penModel == 0) {
            mDots.add(new MyDot(x, y, force));
            // Adds the lift point as the last buffered point, then flushes, which may draw a
            // taper; the buffer is then emptied for the next stroke.
            forDotData(2);
            mDots.clear();

        } else {
            // Unlike quadToMove, the curve ends exactly at the lift point, not halfway to it.
            mCurrentPath.path.quadTo(mLastX, mLastY, x, y);
            mLastX = x;
            mLastY = y;
        }
        moveNumber = 0;

    }


    /**
     * 绘制原始笔迹
     */
    @Override
    public synchronized void draws(Canvas cvs) {
        if (mPathList == null) {
            return;
        }
        doPreDraw(cvs);
    }

    /**
     * 绘制笔迹 一帧
     */
    @Override
    public synchronized void draws2(Canvas cvs) {
        if (mPathList2 == null) {
            return;
        }
        doPreDraw2(cvs);
    }


    /**
     * 绘制 mPathList 中的笔迹
     *
     * @param cvs
     */
    private synchronized void doPreDraw(Canvas cvs) {
        mPathListSnapshot.clear();
        // CopyOnWriteArrayList.addAll copies the synchronized list through its toArray, which runs
        // under that list's lock.
        mPathListSnapshot.addAll(mPathList);

        for (DrawPath p : mPathListSnapshot) {
            // The paint is shared, so color, width and style are set again for every record;
            // strokes are outlined, while markers, tapers and everything in original mode are
            // filled.
            sPaint.setColor(Color.parseColor(p.color));
            sPaint.setStrokeWidth(p.width);
            if (p.penModel != -1 && !isOpenOriginal) {
                sPaint.setStyle(Paint.Style.STROKE);
            } else {
                sPaint.setStyle(Paint.Style.FILL);
            }
            cvs.drawPath(p.path, sPaint);
        }
    }

    /**
     * 绘制 mPathList2 中的笔迹
     *
     * @param cvs
     */
    private synchronized void doPreDraw2(Canvas cvs) {

        mPathList2Snapshot.clear();
        // Same snapshot and per-record paint setup as doPreDraw, applied to mPathList2.
        mPathList2Snapshot.addAll(mPathList2);
        for (DrawPath p : mPathList2Snapshot) {
            sPaint.setColor(Color.parseColor(p.color));
            sPaint.setStrokeWidth(p.width);
            if (p.penModel != -1 && !isOpenOriginal) {
                sPaint.setStyle(Paint.Style.STROKE);
            } else {
                sPaint.setStyle(Paint.Style.FILL);
            }
            cvs.drawPath(p.path, sPaint);
        }
    }

    @Override
    public void clear() {
        lastListSize = 0;
        mPathListSnapshot.clear();
        mPathList2Snapshot.clear();
        mPathList.clear();
        mPathList2.clear();
        // Also drops the redo history, so nothing cleared can be restored with redo.
        mSavePathList.clear();
        mLastX = 0;
        mLastY = 0;
    }

    /**
     * Restores the most recently undone stroke with the markers undone with it and appends them to
     * mPathList in their original order.
     */
    public void redo() {
        if (mSavePathList != null && mSavePathList.size() > 0) {
            do {
                DrawPath drawPath = mSavePathList.get(mSavePathList.size() - 1);
                mPathList.add(drawPath);
                mSavePathList.remove(mSavePathList.size() - 1);
            } while (mSavePathList.size() > 0 && mSavePathList.get(mSavePathList.size() - 1).penModel == -1);
        }
    }

    /**
     * Moves the newest stroke, with the markers and taper drawn after it, into the redo list, or
     * shows a toast when nothing is left.
     */
    public void undo() {

        if (mPathList != null && mPathList.size() > 0) {
            Log.i(TAG, "undo: " + mSavePathList.size());

            DrawPath drawPath;
            do {
                drawPath = mPathList.get(mPathList.size() - 1);
                mSavePathList.add(drawPath);
                mPathList.remove(drawPath);
            } while (drawPath.penModel == -1 && mPathList.size() > 0);
            if (lastListSize > 0) {
                lastListSize--;
            }
        } else {
            // Shows a short toast when mPathList has nothing left to undo.
            Toast.makeText(mContext, "无可撤销数据", Toast.LENGTH_SHORT).show();
        }

    }

    // 以 pointB 为中心，求垂直于 AB、距离为 width 的两个点
    private List<MyDot> thirdPointFrom(MyDot pointA, MyDot pointB, float width) {
        // Returns null when the points coincide, because the segment length would be a zero
        // divisor.
        if (CGPointEqualToPoint(pointA, pointB)) {
            return null;
        }
        List<MyDot> dotList = new ArrayList<>();
        // Offsets B by width along the perpendicular of AB on each side, e.g. A=(0,0), B=(4,0),
        // width 1 gives (4,1) and (4,-1).
        double x1 = pointB.x + ((width * (pointA.y - pointB.y)) / Math.sqrt(Math.pow((pointA.x - pointB.x), 2.0) + Math.pow((pointA.y - pointB.y), 2.0)));
        double y1 = pointB.y - ((width * (pointA.x - pointB.x)) / Math.sqrt(Math.pow((pointA.x - pointB.x), 2.0) + Math.pow((pointA.y - pointB.y), 2.0)));
        double x2 = pointB.x - ((width * (pointA.y - pointB.y)) / Math.sqrt(Math.pow((pointA.x - pointB.x), 2.0) + Math.pow((pointA.y - pointB.y), 2.0)));
        double y2 = pointB.y + ((width * (pointA.x - pointB.x)) / Math.sqrt(Math.pow((pointA.x - pointB.x), 2.0) + Math.pow((pointA.y - pointB.y), 2.0)));
        dotList.add(new MyDot(x1, y1, pointB.force));
        dotList.add(new MyDot(x2, y2, pointB.force));
        return dotList;
    }

    private boolean CGPointEqualToPoint(MyDot pointA, MyDot pointB) {
        // Exact equality of the double coordinates, with no tolerance.
        if (pointA.x == pointB.x && pointA.y == pointB.y) {
            return true;
        }
        return false;
    }

    Path mDrawPath = new Path();
    float preX = 0;
    float preY = 0;

    private void drawQuadTo(int type, float x, float y, int force, Canvas canvas) {
        sPaint.setAntiAlias(true);
        sPaint.setDither(true);
        if (type == 0) {
            mDrawPath.reset();
            mDrawPath.moveTo(x, y);
        } else {
            mDrawPath.lineTo(x, y);
        }
        canvas.drawPath(mDrawPath, sPaint);
        preX = x;
        preY = y;
    }

    private boolean isIncreasing(float sqrtV1, float sqrtV2, float sqrtV3, float sqrtV4) {

        boolean result = false;

        // Strictly increasing only; two equal gaps make it false.
        if (sqrtV2 > sqrtV1 && sqrtV3 > sqrtV2 && sqrtV4 > sqrtV3) {
            result = true;
        }
        return result;
    }

    private float getDotXY(double x1, double x2) {  //midpoint of the two values
        return ((float) ((x1 + x2) / 2));

    }

    /**
     * Point in double precision; force is copied along but not used in any geometry here.
     */
    private class MyDot {
        public double x;
        public double y;
        public int force;

        public MyDot(double x, double y, int force) {
            this.x = x;
            this.y = y;
            this.force = force;
        }

        @Override
        public String toString() {
            return "MyDot{" +
                "x=" + x +
                ", y=" + y +
                ", force=" + force +
                '}';
        }
    }


}
