/*
 * Shows a paper background on a SurfaceView and draws pen strokes over it. Points come from Dot
 * records, from caller-supplied coordinates, or from finger touches in doodle mode. Every pen call
 * receives sCanvas, which is bound to the bgWrite bitmap. A render thread started in
 * surfaceCreated repeatedly paints the background and the pen's strokes onto the surface through
 * canvasMatrix. Pinch and drag gestures from ScaleDragDetector edit that matrix under the same
 * lock as each frame. The view's aspect ratio follows the paper size that DotUtils derives from
 * the background bitmap and its dpi.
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
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.midera.smartpen.R;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.util.DotUtils;

import java.io.IOException;
import java.io.InputStream;

public class DrawView extends SurfaceView implements SurfaceHolder.Callback, Runnable, OnGestureListener {

    /**
     * Pen modes are held in currentPenMode. Only TYPE_DOODLE_PEN changes behaviour here: it sends
     * finger touches to the pen and makes both processDot overloads ignore their input.
     */
    public static final int TYPE_STROKE_PEN = 0;
    public static final int TYPE_NORMAL_PEN = 1;
    public static final int TYPE_DOODLE_PEN = 2;

    private static final String TAG = "DrawView";
    private static final int TIME_IN_FRAME = 10;

    /**
     * One-shot callback: onSizeChanged calls it once and then clears it, so it must be set again
     * for each size change it should report.
     */
    public OnSizeChangeListener mOnSizeChangeListener;
    public interface OnSizeChangeListener{
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Paper size from DotUtils.calculateBookSize, -1 until setBgBitmap runs in the constructor. It
     * fixes the aspect ratio in onMeasure and scales dot coordinates in processDot.
     */
    private double PAPER_WIDTH = -1;
    private double PAPER_HEIGHT = -1;
    /**
     * Paper size recorded at the last onSizeChanged, compared by isChangLayout.
     */
    private double LAST_PAPER_WIDTH = -1;
    private double LAST_PAPER_HEIGHT = -1;

    private int currentPenMode = TYPE_NORMAL_PEN;

    private SurfaceHolder mHolder;
    private Context mContext;
    private Paint mTextPaint;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Bound to bgWrite by initCanvas and passed to every pen call, so drawing through it lands in
     * that bitmap. mCanvas is only the surface canvas locked for the current frame.
     */
    private Canvas sCanvas;

    /**
     * View-sized copies of mBitmap, always rebuilt together. The render loop shows bgWrite at 1x
     * and bgWrite2 at any other zoom. They are volatile because the render thread reads them while
     * the UI thread replaces them.
     */
    private volatile Bitmap bgWrite;
    private volatile Bitmap bgWrite2;

    private int BG_HEIGHT;
    private int BG_WIDTH;
    private float pointX;
    private float pointY;

    /**
     * Flags shared with the render thread. mIsDrawing keeps its loop alive, mIsChangeSize asks for
     * one forced frame, and mIsChangeDrawing keeps frames coming while a stroke is in progress.
     */
    private volatile boolean mIsDrawing;
    private volatile boolean mIsChangeSize;
    private volatile boolean mIsChangeDrawing;

    private boolean openScale;
    /**
     * Zoom limits enforced by onScaleAction.
     */
    private final Float minScale = 1.f;
    private final Float maxScale = 15.f;

    private int mBgResourceId;    //背景图id
    private int imageDpi;            //背景图dpi

    private BasePen mPen;

    private DoodleTouchEvent mOnTouchEvent;

    private int lastDotColor;
    private float lastDotWidth;

    private Matrix canvasMatrix = new Matrix();

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    //最后操作的存储笔记本id和笔记本页码
    private int mBookId, mPageId;
    /**
     * Book and page last handed to the pen by the coordinate overload of processDot, so
     * setCurrentPageID runs only when they change.
     */
    private int mLastBookId, mLastPageId;

    /**
     * Trailing frame counter, reset to 0 by every forced or in-stroke frame.
     */
    private static int drawingFrequency = 0;

    private Thread mThread;

    private ScaleDragDetector scaleDragDetector;

    public void setRotateView(boolean rotateView) {
        this.rotateView = rotateView;
    }

    private boolean rotateView;

    /**
     * The detector is null whenever scaling is off, which is why every touch path checks openScale
     * before using it.
     */
    public void setOpenScale(boolean openScale) {
        this.openScale = openScale;
        if (openScale) {
            scaleDragDetector = ScaleDragDetector.GetInstance(mContext, this);
        } else {
            scaleDragDetector = null;
        }
    }

    public int getCurrentPenMode() {
        return currentPenMode;
    }

    private NormalPen normalPen;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute defaults are 300 dpi and the pager_positive drawable. setBgBitmap runs first so
     * the paper size exists before the first measure. setOpenScale must follow init because it
     * uses mContext.
     */
    public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawView);
        imageDpi = a.getInt(R.styleable.DrawView_imageDpi, 300);
        mBgResourceId = a.getResourceId(R.styleable.DrawView_backgroundImage, R.drawable.pager_positive);
        a.recycle();

        /* Init Map Bitmap */
        setBgBitmap(mBgResourceId, imageDpi);
        init(context);
        setOpenScale(true);

    }

    private void init(Context context) {
        mContext = context;
        initSurface();
        initTextPaint();
        // normalPen is kept apart from mPen so setPenMode can put it back as the active pen.
        mPen = normalPen = new NormalPen(context);
        setOnTouchListener(mOnTouchListener);
    }

    private void initSurface() {
        // A transparent surface is stacked on top so the bitmaps painted into it show through.
        this.setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void initTextPaint() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(35f);
        mTextPaint.setColor(Color.parseColor("#8ca2d1"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fits the largest rectangle with the paper's aspect ratio into the given space. Example:
        // with paper 210 by 297 and width 1080, h1 = 1080 / 210 * 297 = 1527. If only 1400 is
        // available, the width becomes 1400 / 297 * 210 = 989 and the height 1400.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        //宽和底板的比例
        int h1 = getBoardHeight(width);
        if (h1 > height) {
            setMeasuredDimension(getBoardWidth(height), height);
        } else {
            setMeasuredDimension(width, h1);
        }
    }

    public boolean isChangLayout(){

      // True only when both paper dimensions differ from those recorded at the last onSizeChanged.
      // A background that changes just one of them gives false.
      return   LAST_PAPER_WIDTH!=PAPER_WIDTH && LAST_PAPER_HEIGHT!=PAPER_HEIGHT;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BG_WIDTH = w;
        BG_HEIGHT = h;
        LAST_PAPER_WIDTH = PAPER_WIDTH;
        LAST_PAPER_HEIGHT = PAPER_HEIGHT;

        // Makes the render thread redraw with the new bitmaps on its next pass.
        mIsChangeSize = true;
        /* 改变背景尺寸 */
        bgWrite = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        bgWrite2 = Bitmap.createScaledBitmap(mBitmap, BG_WIDTH, BG_HEIGHT, true);
        // sCanvas is rebound to the fresh bgWrite, so pixels drawn through it before now are not
        // carried into the new bitmap.
        initCanvas(bgWrite);
        if (mOnSizeChangeListener!=null) {
            mOnSizeChangeListener.onSizeChanged(w, h, oldw, oldh);
            mOnSizeChangeListener = null;
        }

    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.mOnSizeChangeListener = onSizeChangeListener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flags are set before the thread starts so its loop runs and paints one forced frame
        // at once. A new thread is made each time the surface is created.
        mIsDrawing = true;
        mIsChangeSize = true;
        mThread = new Thread(this);
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsDrawing = false;
        // The render thread must be done with the surface before it goes.
        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private float getCurScaleFactor() {
        final float[] values = new float[9];
        canvasMatrix.getValues(values);
        // index 0 is the x scale of the matrix
        return values[Matrix.MSCALE_X];
    }

    private float lastResultScaleFactor = 1.f;

    /**
     * Clamps zooming so the matrix scale stays within minScale..maxScale. Example: at 14x a factor
     * of 1.2 would give 16.8, so the step becomes 15 / 14 ≈ 1.071. At 1.5x a factor of 0.5 becomes
     * 1 / 1.5 ≈ 0.667. It is synchronized with drawing, so a frame never sees a half-updated
     * matrix.
     */
    private synchronized boolean onScaleAction(Float scaleFactor, Float focusX, Float focusY) {
        float resultScaleFactor;
        resultScaleFactor = getCurScaleFactor();
        lastResultScaleFactor = resultScaleFactor;
        // Zooms in only while below the maximum and out only while above the minimum. A factor of
        // exactly 1 leaves the matrix untouched.
        if (resultScaleFactor < maxScale && scaleFactor > 1f ||
                resultScaleFactor > minScale && scaleFactor < 1f) {
            float deltaScaleFactor = scaleFactor;
            if (scaleFactor * resultScaleFactor < minScale) {
                deltaScaleFactor = minScale / resultScaleFactor;
            }
            if (scaleFactor * resultScaleFactor > maxScale) {
                deltaScaleFactor = maxScale / resultScaleFactor;
            }
            canvasMatrix.postScale(deltaScaleFactor, deltaScaleFactor, focusX, focusY);
            checkMatrixBounds("Scale", canvasMatrix);
            // Recorded after clamping and bounds correction. whileDraw compares it with exactly 1
            // to choose between the two backgrounds.
            lastResultScaleFactor = getCurScaleFactor();
        }
        return false;
    }

    private synchronized boolean onDragAction(Float deltaX, Float deltaY) {
        // After the move, checkMatrixBounds pulls the content back so no gap opens at an edge.
        canvasMatrix.postTranslate(deltaX, deltaY);
        checkMatrixBounds("drag", canvasMatrix);
        return false;
    }

    @Override
    public void onFling(Float startX, Float startY, Float velocityX, Float velocityY) {

    }


    @Override
    public void onDrag(Float deltaX, Float deltaY) {
        onDragAction(deltaX, deltaY);
    }

    @Override
    public void onScale(Float scaleFactor, Float focusX, Float focusY) {
        onScaleAction(scaleFactor, focusX, focusY);
    }


    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The copy supplies the action and pressure and is recycled at the end. The detector
            // still receives the original event.
            MotionEvent ev = MotionEvent.obtain(event);
            long timeInMillis = System.currentTimeMillis();
            // Pressure is truncated to an int before it reaches the pen.
            int force = (int) ev.getPressure();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // In doodle mode the finger draws. On each down the pen gets the current book,
                    // page and mode. The listener receives the same type codes 0, 1 and 2 used by
                    // processDot(float, float, int, int).
                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mIsChangeDrawing = true;
                        mPen.setCurrentPageID(mBookId, mPageId);
                        mPen.setCurrentPenModel(currentPenMode);
                        mPen.onDown(x, y, force, sCanvas);

                        if (mOnTouchEvent != null) {
                            mOnTouchEvent.onDown(x, y, 0, timeInMillis);
                        }
                    } else {
                        if (openScale) {
                            scaleDragDetector.onTouchEvent(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mPen.onMove(x, y, force, sCanvas);
                        if (mOnTouchEvent != null) {
                            mOnTouchEvent.onMove(x, y, 1, timeInMillis);
                        }
                    } else {
                        // Besides scaling or dragging, any pointer count of at least 1 lets the
                        // event through. A delivered MotionEvent always has at least one pointer,
                        // so with openScale on the detector sees every event.
                        if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                            scaleDragDetector.onTouchEvent(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:

                    if (currentPenMode == TYPE_DOODLE_PEN) {
                        mIsChangeDrawing = false;
                        mPen.onUp(x, y, force, sCanvas);
                        if (mOnTouchEvent != null) {
                            mOnTouchEvent.onUp(x, y, 2, timeInMillis);
                        }
                    } else {
                        if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                            scaleDragDetector.onTouchEvent(event);
                        }
                    }
                    break;
                default:
                    if (openScale && (scaleDragDetector.isScaling() || scaleDragDetector.isDragging() || event.getPointerCount() >= 1)) {
                        scaleDragDetector.onTouchEvent(event);
                    }
                    break;
            }
            ev.recycle();
            // Returning true consumes every event, so the view keeps receiving the rest of each
            // gesture.
            return true;
        }

    };
    private int lastDotModel;

    /**
     * 处理笔点数据
     */
    public void processDot(Dot mDot) {
        // Dots are ignored in doodle mode, where finger touches do the drawing.
        if (currentPenMode == TYPE_DOODLE_PEN) {
            return;
        }
        int bookId = mDot.BookID;
        int pageId = mDot.PageID;
        // Maps the dot's paper coordinates to view pixels, using the view size and the paper size
        // derived from the background.
        pointX = DotUtils.getPoint(mDot.ab_x, BG_WIDTH, PAPER_WIDTH, DotUtils.getDistPerunit());
        pointY = DotUtils.getPoint(mDot.ab_y, BG_HEIGHT, PAPER_HEIGHT, DotUtils.getDistPerunit());

        // Colour, width and mode are cached so the pen is reconfigured only when a dot brings a
        // new value. A width of 0 is treated as 1.
        if (lastDotColor != mDot.color) {
            setPenColor(mDot.color);
        }

        float tempDotWidth = mDot.width;
        if (mDot.width == 0) {
            tempDotWidth = 1f;
        }
        if (lastDotWidth != tempDotWidth) {//过滤每一个DOT以达到优化的目的
            setPenWidth(tempDotWidth);
        }

        // lastDotModel changes only on a pen-down, so until one arrives a differing model makes
        // setPenMode run for every dot.
        if (lastDotModel != mDot.penModel) {
            setPenMode(mDot.penModel);
        }

        switch (mDot.type) {
            case PEN_DOWN:
                // The pen's page id changes only when the dot's book or page differs from the
                // current one. mBookId and mPageId also decide what drawPageNum prints.
                if (mBookId != bookId || mPageId != pageId) {
                    mBookId = bookId;
                    mPageId = pageId;
                    mPen.setCurrentPageID(bookId, pageId);
                }
                // Keeps the render thread drawing on every pass until the matching up dot.
                mIsChangeDrawing = true;

                if (lastDotModel != mDot.penModel) {
                    // currentPenMode already equals the dot's model here, because setPenMode ran
                    // above.
                    lastDotModel = currentPenMode;
                    mPen.setCurrentPenModel(currentPenMode);
                }
                mPen.onDown(pointX, pointY, mDot.force, sCanvas);
                break;
            case PEN_MOVE:
                mPen.onMove(pointX, pointY, mDot.force, sCanvas);
                break;
            case PEN_UP:
                mPen.onUp(pointX, pointY, mDot.force, sCanvas);
                mIsChangeDrawing = false;
                break;
        }

    }

    /**
     * type: 0 down, 1 move, 2 up
     */
    public void processDot(float pointX, float pointY, int force, int type) {

        if (currentPenMode == TYPE_DOODLE_PEN) {
            return;
        }

        switch (type) {
            case 0:
                mIsChangeDrawing = true;

                // Draws the page number into bgWrite through sCanvas at the start of each stroke.
                drawPageNum(sCanvas);

                // mBookId and mPageId come from setNoteParameter. The pen is told only when they
                // differ from what it last received.
                if (mLastBookId != mBookId || mLastPageId != mPageId) {
                    mPen.setCurrentPageID(mBookId, mPageId);
                    mLastBookId = mBookId;
                    mLastPageId = mPageId;
                }

                if (lastDotModel != currentPenMode) {
                    lastDotModel = currentPenMode;
                    mPen.setCurrentPenModel(currentPenMode);
                }
                mPen.onDown(pointX, pointY, force, sCanvas);
                break;

            case 2:
                mPen.onUp(pointX, pointY, force, sCanvas);
                mIsChangeDrawing = false;
                break;

            case 1:
                mPen.onMove(pointX, pointY, force, sCanvas);
                break;
            default:

                break;
        }

    }

    public void setChangeDrawing(boolean changeDrawing) {
        mIsChangeDrawing = changeDrawing;
    }

    public void setOpenOriginal(boolean openOriginal) {
        mPen.setOpenOriginal(openOriginal);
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
     * Decodes the resource at full size and derives the paper size from the bitmap at the given
     * dpi. The view's bitmaps and size are left as they are, so callers must rescale or relayout.
     */
    private void setBgBitmap(int id, int dpi) {
        InputStream is = getResources().openRawResource(id);
        mBitmap = BitmapFactory.decodeStream(is);
        Double[] bookSize = DotUtils.calculateBookSize(mBitmap, dpi);
        PAPER_WIDTH = bookSize[0];
        PAPER_HEIGHT = bookSize[1];
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setDoodleTouchEventListener(DoodleTouchEvent onTouchEvent) {
        mOnTouchEvent = onTouchEvent;
    }

    public void replaceBackgroundImage(int id, int dpi) {
        imageDpi = dpi;
        setBgBitmap(id, dpi);
        // The new paper ratio takes effect through relayout. onSizeChanged then rebuilds the
        // backgrounds; scaleBackground shows the new one at once when the size stays the same.
        scaleBackground();
        requestLayout();
    }

    public void replaceBackgroundImage2(int id, int dpi) {
        imageDpi = dpi;
        // Uses a blank ARGB bitmap of fixed size with the paper size computed at 150 dpi. The dpi
        // argument is only stored in imageDpi.
        mBitmap = Bitmap.createBitmap(2800, 2100, Bitmap.Config.ARGB_8888);
        Double[] bookSize = DotUtils.calculateBookSize(mBitmap, 150);
        PAPER_WIDTH = bookSize[0];
        PAPER_HEIGHT = bookSize[1];
        scaleBackground();
        requestLayout();
    }

    public void replaceBackgroundImage(Bitmap bitmap, int dpi) {
        imageDpi = dpi;
        mBitmap = bitmap;
        Double[] bookSize = DotUtils.calculateBookSize(mBitmap, dpi);
        PAPER_WIDTH = bookSize[0];
        PAPER_HEIGHT = bookSize[1];
        scaleBackground();
        requestLayout();
    }

    public void setLastBookId() {
        mLastBookId = mBookId;
    }

    //设置每一页的笔记本参数
    public void setNoteParameter(int mBookId, int mPageId) {
        this.mBookId = mBookId;
        this.mPageId = mPageId;
    }


    /**
     * 初始化画布
     */
    private void initCanvas(Bitmap bgWrite) {
        // One Canvas object is reused and rebound to each new bitmap, so sCanvas stays the same
        // object across resizes.
        if (sCanvas == null) {
            sCanvas = new Canvas();
        }
        // Adds anti-aliasing and bitmap filtering to every draw through sCanvas.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        sCanvas.setBitmap(bgWrite);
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
            mIsChangeSize = true;
        }
    }

    /**
     * Returns the bgWrite field itself, holding the background plus whatever was drawn through
     * sCanvas. It is replaced on resize or background change.
     */
    public Bitmap getScreenshot() {
        return bgWrite;
    }


    /**
     * Applies the paper aspect ratio to one view dimension, truncated to an int. Used by
     * onMeasure.
     */
    private int getBoardWidth(int height) {
        return (int) (height / PAPER_HEIGHT * PAPER_WIDTH);
    }

    private int getBoardHeight(int width) {
        return (int) (width / PAPER_WIDTH * PAPER_HEIGHT);
    }

    public void setPenColor(String str) {
        mPen.setPenColor(str);
    }

    public void setPenColor(int color) {
        lastDotColor = color;
        mPen.setPenColor(color);
    }

    public String getPenColor() {
        return mPen.getPenColor();
    }

    public void setPenWidth(float width) {
        lastDotWidth = width;
        mPen.setPenWidth(width);
    }

    /**
     * Scales a width by half the display density, e.g. 4 at density 3 gives 6.
     */
    private float transformWidth(float width) {
        return width * mContext.getResources().getDisplayMetrics().density * 0.5f;
    }

    /**
     * Stroke and normal modes only record the mode. Doodle mode puts normalPen back as mPen if
     * needed and switches it to doodling.
     */
    public void setPenMode(int type) {
        currentPenMode = type;
        switch (type) {
            case TYPE_STROKE_PEN:

                break;
            case TYPE_NORMAL_PEN:

                break;
            case TYPE_DOODLE_PEN:
                if (normalPen == null) {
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
     * Redo and undo act only in doodle mode and only through a NormalPen.
     */
    public void redo() {
        if (!(currentPenMode == TYPE_DOODLE_PEN)) {
            return;
        }
        if (mPen instanceof NormalPen) {
            ((NormalPen) mPen).redo();
        }

    }

    public void undo() {
        if (!(currentPenMode == TYPE_DOODLE_PEN)) {
            return;
        }
        if (mPen instanceof NormalPen) {
            ((NormalPen) mPen).undo();
        }
    }

    @Override
    public void run() {
        drawRunning();
    }

    private void drawRunning() {
        // Runs until surfaceDestroyed clears mIsDrawing. A size change forces one frame and an
        // active stroke draws on every pass. Otherwise up to 8 trailing frames are drawn, after
        // which passes draw nothing.
        while (mIsDrawing) {

            long time = System.currentTimeMillis();

            if (mIsChangeSize) {
                drawingFrequency = 0;
                mIsChangeSize = false;
                drawing();
            } else if (mIsChangeDrawing) {
                drawingFrequency = 0;
                drawing();
            } else if (drawingFrequency < 8) {
                drawingFrequency++;
                drawing();
            }
        }
    }

    /**
     * Locks the surface, applies the zoom matrix and draws. The canvas is posted in finally, so a
     * failure inside a frame still releases the surface. Synchronized with the scale and drag
     * handlers.
     */
    private synchronized void drawing() {
        try {
            mCanvas = mHolder.lockCanvas();
            // Skips the frame when the surface is unavailable or no usable background exists yet.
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

    private void whileDraw() {
        // At exactly 1x, bgWrite is drawn with draws(). Any other scale uses bgWrite2 with
        // draws2(). lastResultScaleFactor holds the scale after the most recent zoom step.
        if (lastResultScaleFactor == 1.f) {
            mCanvas.drawBitmap(bgWrite, 0, 0, paint);
            mPen.draws(mCanvas);
        } else {
            mCanvas.drawBitmap(bgWrite2, 0, 0, paint);
            mPen.draws2(mCanvas);
        }
        // The page number is painted over the background and strokes on each frame.
        drawPageNum(mCanvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws bgWrite and the strokes through the same zoom matrix as the render thread, always
        // on the 1x draws path.
        super.onDraw(canvas);
        canvas.setMatrix(canvasMatrix);
        canvas.drawBitmap(bgWrite, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
        mPen.draws(canvas);
    }

    /**
     * draw messages, including page number
     *
     * @param canvas Canvas to draw
     */
    private void drawPageNum(Canvas canvas) {
        // No page number is drawn while no book id is set.
        if (mBookId == 0) {
            return;
        }
        // Skipped when the book id is 168 or the page id is 212. Text size follows view width with
        // integer division, e.g. 35 * 540 / 1080 = 17. Even page ids print id + 1 at the lower
        // right and odd ones at the lower left, padded to two digits, so page id 4 prints 05.
        if (mBookId != 168 && mPageId != 212) {

            //Set the page number font size
            mTextPaint.setTextSize(35 * BG_WIDTH / 1080);

            //Determine double-page or single-page print
            if (mPageId % 2 == 0) {
                //Print the page number
                canvas.drawText(String.format("%02d", mPageId + 1), BG_WIDTH - BG_WIDTH * 135 / 1080, BG_HEIGHT - BG_HEIGHT * 72 / 1519, mTextPaint);
            } else {//reverse
                //Print the page number
                canvas.drawText(String.format("%02d", mPageId + 1), BG_WIDTH * 105 / 1080, BG_HEIGHT - BG_HEIGHT * 72 / 1519, mTextPaint);
            }
        }

    }

    /**
     * Shifts the matrix so the mapped content covers the view vertically, and horizontally when it
     * is wider than the view. Content no wider than the view is pinned to the left edge. Example:
     * a drag that leaves the left edge at 50 gives deltaX = -50. Always sets mIsChangeSize so the
     * next frame redraws.
     */
    private boolean checkMatrixBounds(String tag, Matrix canvasMatrix) {
        final RectF rect = getDisplayRect(canvasMatrix);
        final float height = rect.height(), width = rect.width();
        float deltaX = 0, deltaY = 0;

        //获取图片边沿
        {
            float viewHeight = getBG_HEIGHT();
            if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                //底部边沿
                deltaY = viewHeight - rect.bottom;
            }
        }

        {
            float viewWidth = getBG_WIDTH();
            if (width <= viewWidth) {
                deltaX = -rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }


        canvasMatrix.postTranslate(deltaX, deltaY);//有偏移量
        getDisplayRect(canvasMatrix);

        mIsChangeSize = true;
        return true;
    }

    /**
     * Bounds of the view-sized content after the matrix, in view pixels.
     */
    private RectF getDisplayRect(Matrix canvasMatrix) {
        RectF rect = new RectF();
        rect.set(0, 0, getBG_WIDTH(), getBG_HEIGHT());//取得矩形长宽
        canvasMatrix.mapRect(rect);
        return rect;
    }


    /**
     * 将一个View生成Bitmap对象，view必须是指定长宽
     *
     * @param view
     * @return Bitmap对象
     */
    public Bitmap snapshotView(View view, int windowWidth, int windowHeight) {
        // Measures and lays the view out at the given size and draws it into a new ARGB bitmap.
        view.measure(MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(windowWidth, windowHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Layout must follow measure, and draw must follow layout, for the view to paint at the
        // requested size.
        view.layout(0, 0, windowWidth, windowHeight);
        view.draw(canvas);
        return bitmap;
    }

}
