/*
 * Shows a paper background on a transparent SurfaceView and draws pen strokes over it on a render
 * thread, with pinch and drag zoom handled through a Matrix. Pen dots are mapped from paper units
 * to view pixels, and touch input is used directly in doodle mode. Strokes either go straight to
 * the pen as they arrive, or are collected per stroke, queued, smoothed and replayed through
 * processDot2. The pen calls receive sCanvas, which initCanvas binds to bgWrite. The render thread
 * redraws only while a size, zoom or drawing flag asks for it, and the synchronized methods keep
 * matrix changes and frames from interleaving.
 */
package com.midera.surfaceview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.midera.smartpen.R;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.util.DotUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DrawViewDotTest extends SurfaceView implements SurfaceHolder.Callback, Runnable, OnGestureListener {

    /**
     * Offscreen canvas that initCanvas binds to bgWrite and that pen calls and drawPageNum
     * receive; it stays null until initCanvas first runs.
     */
    private Canvas sCanvas;
    private BasePen mPen;
    Paint paint;
    private Context mContext;
    private Canvas mCanvas;
    /**
     * Source background, decoded from a resource or supplied by a caller; bgWrite and bgWrite2 are
     * scaled copies of it at view size.
     */
    private Bitmap mBitmap;
    private SurfaceHolder mHolder;
    /**
     * Zoom and pan transform applied to the surface canvas on every frame; it is changed only in
     * synchronized methods so a frame never sees a half-applied step.
     */
    private Matrix canvasMatrix;
    private ScaleDragDetector scaleDragDetector;

    /**
     * Zoom limits used by onScaleAction; 1 means the background exactly fills the view.
     */
    private final float minScale = 1F;
    private final float maxScale = 100F;
    /**
     * Scale left by the latest scale step; whileDraw compares it to exactly 1 to choose which
     * background and pen draw call to use.
     */
    private float lastResultScaleFactor = 1F;

    private Thread mThread;

    /**
     * Pen modes held in currentPenMode; only TYPE_DOODLE_PEN changes the pen or the touch
     * handling.
     */
    public static final int TYPE_STROKE_PEN = 0;
    public static final int TYPE_NORMAL_PEN = 1;
    public static final int TYPE_DOODLE_PEN = 2;

    // sign control
    private volatile boolean mIsDrawing, mIsChangeSize, mIsChangeDrawing;
    /**
     * Finished dot strokes waiting for sendData, which takes one per call.
     */
    private Queue<List<Point>> queue = new ConcurrentLinkedQueue<>();
    /**
     * When true, dot strokes are collected whole and smoothed before drawing; when false, each dot
     * goes to the pen at once.
     */
    private boolean mNormalPenOpen;

    /**
     * View size recorded by onSizeChanged; it is 0 before the first layout, which reset and
     * scaleBackground test before scaling.
     */
    private int BG_WIDTH, BG_HEIGHT;
    /**
     * Paper size from DotUtils.calculateBookSize, used for the aspect ratio in onMeasure and to
     * map dot coordinates; -1 until a background is set.
     */
    private double PAPER_WIDTH = -1;
    private double PAPER_HEIGHT = -1;
    /**
     * Paper size as it was at the last onSizeChanged, compared by isChangLayout.
     */
    private double LAST_PAPER_WIDTH = -1;
    private double LAST_PAPER_HEIGHT = -1;
    private int currentPenMode = TYPE_NORMAL_PEN;

    /**
     * One-shot listener: onSizeChanged clears it after the first call.
     */
    public OnSizeChangeListener mOnSizeChangeListener;      // call to change layout params

    /**
     * Latest dot position after mapping into view pixels.
     */
    private float pointX , pointY;
    /**
     * Stroke being collected between pen-down and pen-up while mNormalPenOpen is true; a move or
     * up dot before the first down would find it null.
     */
    private List<Point> points;
    private Point pointLastDot;
    /**
     * Last color, width and model passed to the pen, so repeated dots skip redundant setter calls.
     */
    private int lastDotColor;
    private float lastDotWidth;
    private int lastDotModel;
    /**
     * Book and page of the current stroke; the last-ids pair lets the float processDot variants
     * push a page change to the pen once.
     */
    private int mBookId;
    private int mPageId;
    private int mLastBookId;
    private int mLastPageId;
    private DoodleTouchEvent mOnTouchEvent;
    /**
     * Counter that persists across sendData calls; every third replayed point triggers a short
     * sleep.
     */
    private  int numberSleep;
    /**
     * Compared with half the stroke length in sendData; a larger value forces a single smoothing
     * pass.
     */
    private int bigDotNumber;
    private int bgResourceId;
    private NormalPen normalPen;
    private Paint mTextPaint;
    private int imageDpi;

    private boolean rotateView;
    private boolean openScale;
    /**
     * bgWrite is the bitmap strokes are drawn into and is shown at scale 1; bgWrite2 is shown when
     * zoomed. They are volatile because the render thread reads them.
     */
    private volatile Bitmap bgWrite, bgWrite2;
    private int mBgResourceId;

    public void setRotateView(boolean rotateView) {
        this.rotateView = rotateView;
    }

    /**
     * Builds the detector with this view as its gesture listener; it needs mContext, so it works
     * only after init. When off, the touch listener checks openScale before touching the null
     * detector.
     */
    public void setOpenScale(boolean openScale) {
        this.openScale = openScale;
        if (openScale) {
            scaleDragDetector = new ScaleDragDetector(mContext, this);
        } else {
            scaleDragDetector = null;
        }
    }

    public int getCurrentPenMode() {
        return currentPenMode;
    }

    public interface OnSizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public DrawViewDotTest(Context context) {
        this(context, null);
    }

    public DrawViewDotTest(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: setBgBitmap sets the paper size that onMeasure needs, and init sets mContext,
     * which setOpenScale reads, so zoom is turned on last.
     */
    public DrawViewDotTest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvasMatrix = new Matrix();


        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawView);

        // Defaults to 300 dpi and the built-in page background when the layout gives no values.
        imageDpi = a.getInt(R.styleable.DrawView_imageDpi, 300);
        mBgResourceId = a.getResourceId(R.styleable.DrawView_backgroundImage, R.drawable.pager_positive);
        a.recycle();
        setBgBitmap(mBgResourceId, imageDpi);

        init(context);

        this.setOpenScale(true);
    }

    /**
     * The normal pen is the starting pen, and the touch listener is attached here for both
     * doodling and zooming.
     */
    private void init(Context context) {
        mContext = context;
        initSurface();
        initTextPaint();
        normalPen = new NormalPen(mContext);
        mPen = normalPen;
        setOnTouchListener(mOnTouchListener);

    }

    /**
     * Puts the surface above the window with a transparent pixel format, and registers this view
     * for surface callbacks so surfaceCreated can start the render thread.
     */
    private void initSurface() {
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    private void initTextPaint() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(35);
        mTextPaint.setColor(Color.parseColor("#8ca2d1"));
    }

    /**
     * Fits the paper aspect ratio into the offered space. Example: paper 210 by 297, max 1080 by
     * 1400 gives height 1527, which is too tall, so the width becomes 1400 / 297 * 210 = 989 and
     * the result is 989 by 1400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int height = getBoardHeight(maxWidth);

        if (height > maxHeight) {
            setMeasuredDimension(getBoardWidth(maxHeight), maxHeight);
        } else {
            setMeasuredDimension(maxWidth, height);
        }
    }

    /**
     * True only when both paper dimensions differ from the snapshot taken at the last size change;
     * a change in just one dimension returns false.
     */
    public boolean isChangLayout() {
        return LAST_PAPER_WIDTH != PAPER_WIDTH && LAST_PAPER_HEIGHT != PAPER_HEIGHT;
    }

    /**
     * Records the new size, snapshots the paper size, and rebuilds both backgrounds at the new
     * size. sCanvas is rebound to the fresh bgWrite, so strokes drawn into the old bitmap are not
     * carried over. mIsChangeSize makes the render thread draw a frame.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BG_WIDTH = w;
        BG_HEIGHT = h;
        LAST_PAPER_WIDTH = PAPER_WIDTH;
        LAST_PAPER_HEIGHT = PAPER_HEIGHT;
        mIsChangeSize = true;
        // mBitmap must already be set, which the constructor ensures through setBgBitmap.
        bgWrite = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        bgWrite2 = Bitmap.createScaledBitmap(mBitmap, BG_WIDTH, BG_HEIGHT, true);
        initCanvas(bgWrite);

        if (mOnSizeChangeListener != null) {
            mOnSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
            mOnSizeChangeListener = null;
        }
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        mOnSizeChangeListener = listener;
    }

    /**
     * Each new surface gets its own render thread; mIsChangeSize makes sure its first pass draws a
     * frame.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsDrawing = true;
        mIsChangeSize = true;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsDrawing = false;
        // The render thread must be done with the surface before it goes.
        try {
            // An interrupt only prints the trace, and teardown carries on.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the X scale only; this code only ever scales canvasMatrix uniformly and translates it,
     * so X and Y scale stay equal.
     */
    private float getCurScaleFactor() {
        float[] values = new float[9];
        canvasMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms only while there is room to go in the requested direction. The factor is clamped so
     * the result stays within 1 to 100. Example: at 80x, a factor of 2 becomes 1.25.
     * lastResultScaleFactor holds the scale after this step.
     */
    private synchronized boolean onScaleAction(Float scaleFactor, Float pivotX, Float pivotY) {
        float curScaleFactor = getCurScaleFactor();
        lastResultScaleFactor = curScaleFactor;
        // Example: at 1x a factor of 0.5 is ignored, because zooming out is not allowed below the
        // minimum.
        if ((curScaleFactor < maxScale && scaleFactor > 1.0f) || (curScaleFactor > minScale && scaleFactor < 1.0f)) {
            if (scaleFactor * curScaleFactor < minScale) {
                scaleFactor = minScale / curScaleFactor;
            }
            if (scaleFactor * curScaleFactor > maxScale) {
                scaleFactor = maxScale / curScaleFactor;
            }
            canvasMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
            // Scaling about a pivot can expose empty space at the edges, so the bounds check
            // shifts the content back.
            checkMatrixBounds("Scale", canvasMatrix);
            lastResultScaleFactor = getCurScaleFactor();
        }
        return false;
    }

    /**
     * Synchronized on the view, like drawing, so a pan never lands halfway through a frame.
     */
    private synchronized boolean onDragAction(Float dx, Float dy) {
        canvasMatrix.postTranslate(dx, dy);
        checkMatrixBounds("drag", canvasMatrix);
        return false;
    }

    @Override
    public void onDrag(Float dx, Float dy) {
        onDragAction(dx, dy);
    }

    /**
     * Flings are ignored, so panning stops when the finger lifts.
     */
    @Override
    public void onFling(Float startX, Float startY, Float velocityX, Float velocityY) {
        //refuse to deal it
    }

    @Override
    public void onScale(Float scaleFactor, Float focusX, Float focusY) {
        onScaleAction(scaleFactor, focusX, focusY);
    }

    /**
     * 清除内容
     */
    public void reset() {
        mPen.clear();
        if (BG_WIDTH > 0) {
            bgWrite = Bitmap.createScaledBitmap(mBitmap, BG_WIDTH, BG_HEIGHT, true);
        }
        mIsChangeSize = true;
        resetMatrix();
        initCanvas(bgWrite);
    }

    /**
     * Installs a fresh identity matrix under the same lock as drawing.
     */
    public synchronized void resetMatrix() {
        canvasMatrix = new Matrix();
        lastResultScaleFactor = 1F;
    }


    /**
     * In doodle mode touches drive the pen directly in view coordinates; otherwise they go to the
     * scale and drag detector when zoom is on. Every event is consumed.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            MotionEvent eventNew = MotionEvent.obtain(event);
            long time = System.currentTimeMillis();
            // Pressure is truncated to an int: 0.8 becomes 0 and is then replaced by 100, while
            // 1.0 stays 1.
            int force = (int) eventNew.getPressure();
            if (force == 0) {
                force = 100;
            }
            switch (eventNew.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The pen is given the page and mode before onDown. The listener codes 0, 1
                    // and 2 match the down, move and up values used by Point.dotType.
                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mIsChangeDrawing = true;
                        mPen.setCurrentPageID(mBookId, mPageId);
                        mPen.setCurrentPenModel(currentPenMode);
                        mPen.onDown(x, y, force, sCanvas);
                        if (null != mOnTouchEvent) {
                            mOnTouchEvent.onDown(x, y, 0, time);
                        }
                    } else if (openScale) {
                        // Sends the original event rather than eventNew. The copy made by obtain
                        // is only used for reading values and is recycled at the end.
                        scaleDragDetector.onTouchEvent(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mPen.onMove(x, y, force, sCanvas);
                        if (null != mOnTouchEvent) {
                            mOnTouchEvent.onMove(x, y, 1, time);
                        }
                    } else if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                        // delegate event to the scale/drag detector
                        scaleDragDetector.onTouchEvent(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mIsChangeDrawing = false;
                        mPen.onUp(x, y, 0, sCanvas);
                        if (null != mOnTouchEvent) {
                            mOnTouchEvent.onUp(x, y, 2, time);
                        }
                    } else if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                        // delegate event to the scale/drag detector
                        scaleDragDetector.onTouchEvent(event);
                    }
                    break;
                // Pointer down and up events for a second finger arrive here and reach the
                // detector for pinching. This branch does not check doodle mode.
                default:
                    if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                        scaleDragDetector.onTouchEvent(event);
                    }
                    break;
            }
            eventNew.recycle();
            return true;
        }
    };

    /**
     * 处理点,获取笔记本
     **/
    public void processDot(Dot dot) {
        if (currentPenMode != TYPE_DOODLE_PEN) {
            int bookId = dot.BookID;
            int pageId = dot.PageID;
            // Uses the current view and paper sizes, so dots that arrive before layout map with a
            // width of 0.
            pointX = DotUtils.getPoint(dot.ab_x, BG_WIDTH, PAPER_WIDTH, DotUtils.getDistPerunit());
            pointY = DotUtils.getPoint(dot.ab_y, BG_HEIGHT, PAPER_HEIGHT, DotUtils.getDistPerunit());

            if (lastDotColor != dot.color) {
                setPenColor(dot.color);
            }

            float dotWidth = dot.width == 0 ? 1 : dot.width;
            if (lastDotWidth != dotWidth) {
                setPenWidth(dotWidth);
            }

            if (lastDotModel != dot.penModel) {
                // This sets currentPenMode to the dot's model, and a doodle model swaps in the
                // normal pen.
                setPenMode(dot.penModel);
            }

            if (mNormalPenOpen) {
                switch (dot.type) {
                    case PEN_DOWN:
                        // The pen is told about a new page only when the book or page changes.
                        if (mBookId != bookId || mPageId != pageId) {
                            mBookId = bookId;
                            mPageId = pageId;
                            mPen.setCurrentPageID(bookId, pageId);
                        }

                        mIsChangeDrawing = true;

                        // setPenMode has already made currentPenMode equal to dot.penModel, so
                        // this records that model and passes it to the pen.
                        if (lastDotModel != dot.penModel) {
                            lastDotModel = currentPenMode;
                            mPen.setCurrentPenModel(currentPenMode);
                        }
                        points = new ArrayList<>();
                        points.add(new Point(pointX,
                                pointY,
                                dot.force,
                                0));
                        break;
                    case PEN_MOVE:
                        points.add(new Point(pointX,
                            pointY,
                            dot.force,
                            1));
                        break;
                    case PEN_UP:
                        points.add(new Point(pointX,
                            pointY,
                            dot.force,
                            2));
                        // The finished stroke is queued and replayed at once on the calling
                        // thread, sleeps included, before the drawing flag is cleared.
                        queue.add(points);
                        sendData();
                        mIsChangeDrawing = false;
                        break;
                    default:
                        break;
                }
            } else {
                // Live path: each dot goes to the pen as it arrives, with no smoothing.
                switch (dot.type) {
                    case PEN_DOWN:
                        if (mBookId != bookId || mPageId != pageId) {
                            mBookId = bookId;
                            mPageId = pageId;
                            mPen.setCurrentPageID(bookId, pageId);
                        }

                        mIsChangeDrawing = true;

                        if (lastDotModel != dot.penModel) {
                            lastDotModel = currentPenMode;
                            mPen.setCurrentPenModel(currentPenMode);
                        }
                        mPen.onDown(pointX, pointY, dot.force, sCanvas);
                        break;
                    case PEN_MOVE:
                        mPen.onMove(pointX, pointY, dot.force, sCanvas);
                        break;
                    case PEN_UP:
                        mPen.onUp(pointX, pointY, dot.force, sCanvas);
                        mIsChangeDrawing = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One stroke sample. dotType is 0 for down, 1 for move and 2 for up, as set by the processDot
     * methods; is_realPoint is only carried through smoothing.
     */
    private class Point {
        public float X;
        public float Y;
        public int force;
        public int dotType;
        public boolean is_realPoint;

        public Point(float x, float y, int force, int dotType) {
            X = x;
            Y = y;
            this.force = force;
            this.dotType = dotType;
        }

        public Point(float x, float y, int force, int dotType, boolean is_realPoint) {
            X = x;
            Y = y;
            this.force = force;
            this.dotType = dotType;
            this.is_realPoint = is_realPoint;
        }

        public float getX() {
            return X;
        }

        public void setX(float x) {
            X = x;
        }

        public float getY() {
            return Y;
        }

        public void setY(float y) {
            Y = y;
        }

        public int getForce() {
            return force;
        }

        public void setForce(int force) {
            this.force = force;
        }

        public int getDotType() {
            return dotType;
        }

        public void setDotType(int dotType) {
            this.dotType = dotType;
        }
    }

    /**
     * Five-point linear smoothing that returns as many points as it receives. Interior points
     * become the mean of themselves and two neighbours on each side; the two points at each end
     * use weighted one-sided formulas. It reads only the input, so later outputs never see earlier
     * results. Example: X values 0, 10, 20, 30, 40, 50 come out unchanged, since straight lines
     * pass through. Lists of five or fewer are copied as they are.
     */
    private List<Point> linearSmooth5(List<Point> listPoint) {
        List<Point> list = new ArrayList<Point>();
        if (listPoint.size() > 5) {
            double x = (listPoint.get(0).X * 3.0 + listPoint.get(1).X * 2.0 + listPoint.get(2).X - listPoint.get(4).X) / 5.0;
            double y = (listPoint.get(0).Y * 3.0 + listPoint.get(1).Y * 2.0 + listPoint.get(2).Y - listPoint.get(4).Y) / 5.0;
            // A pen-down start is kept exactly so the stroke begins where the pen touched.
            if (listPoint.get(0).dotType == 0) {
                list.add(new Point(listPoint.get(0).X, listPoint.get(0).Y, listPoint.get(0).force, listPoint.get(0).dotType, listPoint.get(0).is_realPoint));
            } else {
                list.add(new Point((float) x, (float) y, listPoint.get(0).force, listPoint.get(0).dotType, listPoint.get(0).is_realPoint));
            }
            // Second output: (4p0 + 3p1 + 2p2 + p3) / 10, keeping the force and type of p1.
            list.add(new Point((float) (((listPoint.get(0).X * 4.0) + (listPoint.get(1).X * 3.0) + (listPoint.get(2).X *  2) + listPoint.get(3).X) / 10.0),
                    (float) (((listPoint.get(0).Y * 4.0) + (listPoint.get(1).Y * 3.0) + (listPoint.get(2).Y * 2) + listPoint.get(3).Y) / 10.0),
                    listPoint.get(1).force, listPoint.get(1).dotType, listPoint.get(1).is_realPoint));
            // Covers indices 2 to size − 3, that is size − 4 points, so with the four end points
            // the count matches the input.
            for (int i = 2; i <= listPoint.size() - 3; i++) {
                list.add(new Point((float) ((listPoint.get(i - 2).X + listPoint.get(i - 1).X + listPoint.get(i).X + listPoint.get(i + 1).X + listPoint.get(i + 2).X) / 5.0),
                        (float) ((listPoint.get(i - 2).Y + listPoint.get(i - 1).Y + listPoint.get(i).Y + listPoint.get(i + 1).Y + listPoint.get(i + 2).Y) / 5.0),
                        listPoint.get(i).force, listPoint.get(i).dotType, listPoint.get(i).is_realPoint));
            }
            // Mirror of the second output, built from the last four points and carrying the
            // second-to-last point's force and type.
            list.add(new Point((float) (((listPoint.get(listPoint.size() - 1).X * 4.0) + (listPoint.get(listPoint.size() - 2).X * 3.0) + (listPoint.get(listPoint.size() - 3).X * 2) + listPoint.get(listPoint.size() - 4).X) / 10.0),
                    (float) (((listPoint.get(listPoint.size() - 1).Y * 4.0) + (listPoint.get(listPoint.size() - 2).Y * 3.0) + (listPoint.get(listPoint.size() - 3).Y * 2) + listPoint.get(listPoint.size() - 4).Y) / 10.0),
                    listPoint.get(listPoint.size() - 2).force, listPoint.get(listPoint.size() - 2).dotType, listPoint.get(listPoint.size() - 2).is_realPoint));
            // Mirror of the first formula: (3 × last + 2 × second-last + third-last − fifth-last)
            // / 5.
            double size = (listPoint.get(listPoint.size() - 1).X * 3.0 + listPoint.get(listPoint.size() - 2).X * 2.0 + listPoint.get(listPoint.size() - 3).X - listPoint.get(listPoint.size() - 5).X) / 5.0;
            double sizeY = (listPoint.get(listPoint.size() - 1).Y * 3.0 + listPoint.get(listPoint.size() - 2).Y * 2.0 + listPoint.get(listPoint.size() - 3).Y - listPoint.get(listPoint.size() - 5).Y) / 5.0;
            // An ending pen-up point is kept exactly, like the pen-down point at the start.
            if (listPoint.get(listPoint.size() - 1).dotType == 2) {
                list.add(new Point(listPoint.get(listPoint.size() - 1).X, listPoint.get(listPoint.size() - 1).Y, listPoint.get(listPoint.size() - 1).force, listPoint.get(listPoint.size() - 1).dotType, listPoint.get(listPoint.size() - 1).is_realPoint));
            } else {
                list.add(new Point((float) size, (float) sizeY, listPoint.get(listPoint.size() - 1).force, listPoint.get(listPoint.size() - 1).dotType, listPoint.get(listPoint.size() - 1).is_realPoint));
            }
        } else {
            // Short strokes are passed through as the same Point objects.
            for (int i = 0; i <= listPoint.size() - 1; i++) {
                list.add(listPoint.get(i));
            }

        }
        return list;
    }

    public void setNormalPenOpen(boolean normalPenOpen) {
        mNormalPenOpen = normalPenOpen;
    }

    /**
     * Takes view coordinates and the ids from setNoteParameter. On pen-down it draws the page
     * number into sCanvas and tells the pen about any page or mode change, then buffers or draws
     * live as processDot(Dot) does.
     */
    public void processDot(float x, float y, int force, int dotType) {
        if (currentPenMode != TYPE_DOODLE_PEN) {
            if (mNormalPenOpen) {
                switch (dotType) {
                    case 0:
                        mIsChangeDrawing = true;
                        drawPageNum(sCanvas);
                        // The last-ids pair makes the page change reach the pen once, not on every
                        // stroke.
                        if (!(mLastBookId == mBookId && mLastPageId == mPageId)) {
                            mPen.setCurrentPageID(mBookId, mPageId);
                            mLastBookId = mBookId;
                            mLastPageId = mPageId;
                        }

                        if (lastDotModel != currentPenMode) {
                            lastDotModel = currentPenMode;
                            mPen.setCurrentPenModel(currentPenMode);
                        }
                        points = new ArrayList<>();
                        points.add(new Point(x, y, force, 0));
                        break;
                    case 1:
                        points.add(new Point(x, y, force, 1));
                        break;
                    case 2:
                        points.add(new Point(x, y, force, 2));
                        // As in the Dot variant, the stroke is replayed at once and the drawing
                        // flag stays set until the replay ends.
                        queue.add(points);
                        sendData();
                        mIsChangeDrawing = false;
                        break;
                }
            } else {
                switch (dotType) {
                    case 0:
                        mIsChangeDrawing = true;
                        drawPageNum(sCanvas);
                        if (!(mLastBookId == mBookId && mLastPageId == mPageId)) {
                            mPen.setCurrentPageID(mBookId, mPageId);
                            mLastBookId = mBookId;
                            mLastPageId = mPageId;
                        }

                        if (lastDotModel != currentPenMode) {
                            lastDotModel = currentPenMode;
                            mPen.setCurrentPenModel(currentPenMode);
                        }
                        mPen.onDown(x, y, force, sCanvas);
                        break;
                    case 1:
                        mPen.onMove(x, y, force, sCanvas);
                        break;
                    case 2:
                        mPen.onUp(x, y, force, sCanvas);
                        mIsChangeDrawing = false;
                        break;
                }
            }
        }

    }


    /**
     * Replay target for sendData. It always draws live and never touches the queue. Move forwards
     * the width to the pen, and up sets mIsChangeSize so the render thread draws one more frame.
     */
    public void processDot2(float x, float y, int force,int width, int dotType) {
        if (currentPenMode != TYPE_DOODLE_PEN) {
            switch (dotType) {
                case 0:
                    drawPageNum(sCanvas);
                    if (!(mLastBookId == mBookId && mLastPageId == mPageId)) {
                        mPen.setCurrentPageID(mBookId, mPageId);
                        mLastBookId = mBookId;
                        mLastPageId = mPageId;
                    }

                    if (lastDotModel != currentPenMode) {
                        lastDotModel = currentPenMode;
                        mPen.setCurrentPenModel(currentPenMode);
                    }
                    mPen.onDown(x, y, force, sCanvas);
                    break;
                case 1:
                    mPen.onMove(x, y, force,width, sCanvas);
                    break;
                case 2:
                    mPen.onUp(x, y, force, sCanvas);
                    mIsChangeSize = true;
                    break;
            }
        }

    }

    public void setChangeDrawing(boolean flag) {
        mIsChangeDrawing = flag;
    }

    /**
     * 原始笔迹开关
     */
    public void setOpenOriginal(boolean isOriginal) {
        mPen.setOpenOriginal(isOriginal);
    }

    public int getBG_WIDTH() {
        return BG_WIDTH;
    }

    public int getBG_HEIGHT() {
        return BG_HEIGHT;
    }

    public double getPAPER_WIDTH() {
        return PAPER_WIDTH;
    }

    public double getPAPER_HEIGHT() {
        return PAPER_HEIGHT;
    }

    /**
     * Decodes the raw resource and derives the paper size from the bitmap's pixels and dpi. A
     * failure to close the stream is only printed.
     */
    private void setBgBitmap(int resourceId, int dpiValue) {
        bgResourceId = resourceId;
        InputStream is = getResources().openRawResource(resourceId);
        mBitmap = BitmapFactory.decodeStream(is);
        Double[] dPaperSize = DotUtils.calculateBookSize(mBitmap, dpiValue);
        PAPER_WIDTH = dPaperSize[0];
        PAPER_HEIGHT = dPaperSize[1];
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDoodleTouchEventListener(DoodleTouchEvent onTouchEventListener) {
        this.mOnTouchEvent = onTouchEventListener;
    }


    /**
     * Rebuilds the scaled backgrounds if the view is already laid out, then asks for layout
     * because the new aspect ratio can change onMeasure's result.
     */
    public void replaceBackgroundImage(int resourceId, int dpiValue) {
        imageDpi = dpiValue;
        setBgBitmap(resourceId, dpiValue);
        scaleBackground();
        requestLayout();
    }

    /**
     * 设置笔记本背景样式
     */
    public void replaceBackgroundImage2(int resourceId, int dpiValue) {
        imageDpi = dpiValue;
        mBitmap = Bitmap.createBitmap(2800,2100, Bitmap.Config.ARGB_8888);
        Double[] dPaperSize = DotUtils.calculateBookSize(mBitmap, 150);
        PAPER_WIDTH = dPaperSize[0];
        PAPER_HEIGHT = dPaperSize[1];
        scaleBackground();
        requestLayout();
    }

    /**
     * Takes the caller's bitmap as the background; its paper size comes from its pixels at the
     * given dpi.
     */
    public void replaceBackgroundImage(Bitmap bitmap, int dpiValue) {
        imageDpi = dpiValue;
        mBitmap = bitmap;
        Double[] dPaperSize = DotUtils.calculateBookSize(mBitmap, dpiValue);
        PAPER_WIDTH = dPaperSize[0];
        PAPER_HEIGHT = dPaperSize[1];
        scaleBackground();
        requestLayout();
    }

    public void setLastBookId() {
        mLastBookId = mBookId;
    }

    /**
     * Sets the ids used by the float processDot variants and by drawPageNum.
     */
    public void setNoteParameter(int bookId, int pageId) {
        mBookId = bookId;
        mPageId = pageId;
    }

    /**
     * One Canvas is reused and only rebound to a new bitmap. The draw filter sets anti-aliasing
     * and bitmap filtering on every paint drawn through it.
     */
    private void initCanvas(Bitmap targetBitmap) {
        if (null == sCanvas) {
            sCanvas = new Canvas();
        }
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        sCanvas.setBitmap(targetBitmap);
    }

    /**
     * Rebuilds the backgrounds from mBitmap at the current size, which onSizeChanged does not do
     * when a new background leaves the size as it is. Nothing happens before the first layout.
     */
    private void scaleBackground() {
        if (BG_WIDTH > 0) {
            bgWrite = Bitmap.createScaledBitmap(mBitmap, BG_WIDTH, BG_HEIGHT, true);
            bgWrite2 = Bitmap.createScaledBitmap(mBitmap, BG_WIDTH, BG_HEIGHT, true);
            initCanvas(bgWrite);
            // Asks the render thread for a frame with the new background.
            mIsChangeSize = true;
        }
    }

    /**
     * 该方法作为截屏使用
     *
     * @return 截屏图片
     */
    public Bitmap getScreenshot() {
        return bgWrite;
    }

    /**
     * Width that keeps the paper ratio for a given height; getBoardHeight is its inverse.
     */
    private int getBoardWidth(int paramHeight) {
        return (int) (paramHeight / PAPER_HEIGHT * PAPER_WIDTH);
    }

    private int getBoardHeight(int paramWidth) {
        return (int) (paramWidth / PAPER_WIDTH * PAPER_HEIGHT);
    }

    /**
     * 设置画笔的颜色
     *
     * @param color 颜色
     */
    public void setPenColor(String color) {
        mPen.setPenColor(color);
    }

    /**
     * Recording the color lets processDot skip repeats of the same dot color.
     */
    public void setPenColor(int color) {
        this.lastDotColor = color;
        mPen.setPenColor(color);
    }

    /**
     * 获取画笔的颜色
     */
    public String getPenColor() {
        return mPen.getPenColor();
    }

    /**
     * 设置画笔的宽度
     */
    public void setPenWidth(float width) {
        this.lastDotWidth = width;
        mPen.setPenWidth(width);
    }

    /**
     * Scales by screen density and halves: width 4 at density 3 gives 6.
     */
    private float transformWidth(float width) {
        return width * mContext.getResources().getDisplayMetrics().density * 0.5f;
    }


    /**
     * 设置画笔模式
     */
    public void setPenMode(int penMode) {
        this.currentPenMode = penMode;
        switch (currentPenMode) {
            case TYPE_STROKE_PEN:
                break;
            case TYPE_NORMAL_PEN:
                break;
            case TYPE_DOODLE_PEN:
                if (null == normalPen) {
                    normalPen = new NormalPen(mContext);
                }
                if (!(mPen instanceof NormalPen)) {
                    mPen = normalPen;
                }
                ((NormalPen) mPen).switchDoodle();
                break;
        }

    }


    /**
     * 画笔恢复
     */
    public void redo() {
        if (currentPenMode == TYPE_DOODLE_PEN) {
            if (mPen instanceof NormalPen) {
                ((NormalPen) mPen).redo();
            }
        }
    }

    /**
     * 画笔后退
     */
    public void undo() {
        if (currentPenMode == TYPE_DOODLE_PEN) {
            if (mPen instanceof NormalPen) {
                ((NormalPen) mPen).undo();
            }
        }
    }

    /**
     * Render-thread entry point started by surfaceCreated.
     */
    @Override
    public void run() {
        drawRunning();
    }

    // smooths the points n times (at least once)
    public List<Point> getPoints(List<Point> list, int n) {
        List<Point> smoothed = linearSmooth5(list);
        if (n - 1 < 1) {
            return smoothed;
        }
        return getPoints(smoothed, n - 1);
    }

    /**
     * Euclidean distance between two points, computed with hypot.
     */
    private double getSqrt(Point point1, Point point2) {
        return Math.hypot(point1.X - point2.X, point1.Y - point2.Y);

    }

    /**
     * Takes one queued stroke and picks smoothing passes by its length: fewer than 60 points gives
     * 1, 60–89 gives 2, 90–119 gives 3, 120–164 gives 4, 165–199 gives 5, 200–249 gives 6, and 250
     * or more gives 7. Example: 100 points gives 3 passes. The smoothed points are then replayed
     * through processDot2 with width 0.
     */
    public void sendData() {
        if (queue.size() > 0) {
            List<Point> strokePoints = queue.poll();//取出之后里面的元素就没了
            int smoothPasses;
             // Integer division: a 61-point stroke is compared against 30.
             if ((bigDotNumber > strokePoints.size() / 2) || strokePoints.size() < 60) {
                  smoothPasses = 1;
            } else if (strokePoints.size() >= 60 && strokePoints.size() < 90) {
                smoothPasses = 2;

            } else if (strokePoints.size() >= 90 && strokePoints.size() < 120) {
                smoothPasses = 3;


            } else if (strokePoints.size() >= 120 && strokePoints.size() < 165) {
                smoothPasses = 4;


            } else if (strokePoints.size() >= 165 && strokePoints.size() < 200) {
                smoothPasses = 5;


            } else if (strokePoints.size() >= 200 && strokePoints.size() < 250) {
                smoothPasses = 6;

            } else {
                smoothPasses = 7;

            }
            Log.i(TAG, strokePoints.size() + " /" + "直线拉了多少次 smoothPasses = " + smoothPasses);
            for (Point point : getPoints(strokePoints, smoothPasses)) {
                try {
                    // Pausing 3 ms on the up point and on every third point lets the render thread
                    // show the stroke as it is drawn.
                    if (point.dotType == 2 || numberSleep % 3 == 0) {
                        Thread.sleep(3);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                processDot2(point.getX(), point.getY(), point.getForce(), 0,point.getDotType());
                numberSleep++;
            }
        }
    }

    private static final String TAG = "DrawView";
    /**
     * Static, so it is shared by every instance; it counts the extra frames drawn after activity
     * stops.
     */
    private static int drawingFrequency;

    /**
     * Redraws once after a size or zoom change, on every pass while a stroke is active, and for up
     * to 8 more passes once both are idle, then stops drawing until a flag is set again. Each pass
     * busy-waits with yield until more than TIME_IN_FRAME ms have passed.
     */
    private void drawRunning() {
        while (mIsDrawing) {
            long startTime = System.currentTimeMillis();
            if (mIsChangeSize) {
                drawingFrequency = 0;
                drawing();
                mIsChangeSize = false;
            } else if (mIsChangeDrawing) {
                drawingFrequency = 0;
                drawing();
            } else if (drawingFrequency < 8) {
                drawingFrequency++;
                drawing();
            }
            int passTime = (int) (System.currentTimeMillis() - startTime);
            while (passTime <= TIME_IN_FRAME) {
                passTime = (int) (System.currentTimeMillis() - startTime);
                Thread.yield();
            }
        }
    }

    private static final int TIME_IN_FRAME = 2;

    /**
     * lockCanvas can return null while the surface is not ready, so a frame is skipped then, as it
     * is when bgWrite is missing or recycled. The canvas is posted only if it was locked, and
     * exceptions are printed.
     */
    private synchronized void drawing() {
        try {
            mCanvas = mHolder.lockCanvas();
            if (mCanvas != null && bgWrite != null && !bgWrite.isRecycled()) {
                mCanvas.setMatrix(canvasMatrix);
                whileDraw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    /**
     * At exactly 1x it draws bgWrite and uses draws; at any other scale it draws bgWrite2 and uses
     * draws2. Both are drawn under canvasMatrix, and the page number goes on top.
     */
    private void whileDraw() {
        if (lastResultScaleFactor == 1F) {
            mCanvas.drawBitmap(bgWrite, 0, 0, paint);
            mPen.draws(mCanvas);
        } else {
            mCanvas.drawBitmap(bgWrite2, 0, 0, paint);
            mPen.draws2(mCanvas);
        }
        drawPageNum(mCanvas);
    }

    /**
     * Skipped when the book id is 0, and also when the book id is 168 or the page id is 212, since
     * both inequalities must hold. Sizes scale from a 1080-wide layout using integer math: at
     * width 540 the text size is 17 and the left x is 52.
     */
    private void drawPageNum(Canvas canvas) {
        if (mBookId == 0) {
            return;
        }
        if (mBookId != 168 && mPageId != 212) {
            mTextPaint.setTextSize(BG_WIDTH * 35 / 1080);
            float textX = BG_WIDTH * 105 / 1080;
            float textY = BG_HEIGHT - BG_HEIGHT * 72 / 1519;
            // Shows the id plus one with two digits, so page id 4 shows "05"; even ids go on the
            // right and odd ids on the left.
            if (mPageId % 2 == 0) {
                canvas.drawText(String.format("%02d", mPageId + 1), BG_WIDTH - BG_WIDTH * 135 / 1080, textY, mTextPaint);
            } else {
                canvas.drawText(String.format("%02d", mPageId + 1), textX, textY, mTextPaint);
            }
        }
    }

    /**
     * Maps the view rectangle through the matrix and shifts it so no gap shows at the top or
     * bottom. Content no wider than the view is pinned to the left edge; wider content is kept
     * covering both sides. Example: at 2x on a 1000-wide view, a drag leaving left at 100 is
     * shifted by −100. It also requests a redraw.
     */
    private boolean checkMatrixBounds(String name, Matrix matrix) {

        RectF rect = getDisplayRect(matrix);

        float height = rect.height(), width = rect.width();
        float deltaX = 0, deltaY = 0;
        final float viewHeight = getBG_HEIGHT();

        if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        final float viewWidth = getBG_WIDTH();
        if (width <= viewWidth) {
            deltaX = -rect.left;
        } else {
            if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        matrix.postTranslate(deltaX, deltaY);

        getDisplayRect(matrix);

        mIsChangeSize = true;

        return true;
    }


    /**
     * The view-sized rectangle, from the origin to BG_WIDTH by BG_HEIGHT, after the transform.
     */
    private RectF getDisplayRect(Matrix matrix) {
        final RectF rect = new RectF();
        rect.set(0, 0, getBG_WIDTH(), getBG_HEIGHT());
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Forces the given view to an exact size, lays it out at the origin and draws it into a new
     * ARGB bitmap; this changes that view's measured size and layout.
     */
    public Bitmap snapshotView(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        Bitmap snapshot = Bitmap.createBitmap(width, height,
            Bitmap.Config.ARGB_8888);
        Canvas cas = new Canvas(snapshot);
        view.layout(0, 0, width, height);
        view.draw(cas);
        return snapshot;
    }

}
