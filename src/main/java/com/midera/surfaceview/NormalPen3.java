/*
 * Turns touch points into closed outline segments and replays them on a canvas. onDown, onMove and
 * onUp queue points, and onMoveAndUp builds each segment from the previous point, a control point
 * and a new point. Each segment is offset sideways by half the width and stored with the current
 * mode's colour, width and blend mode. The g_ fields carry the last point, width and normal
 * between calls, so a stroke must begin with onDown. draws replays a copy of the list with one
 * shared Paint, and undo and redo move segments between the two lists.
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
import android.graphics.Xfermode;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class NormalPen3 extends BasePen {
    private Paint sPaint;
    //所有轨迹
    private List<DrawPath> mPathList = Collections.synchronizedList(new ArrayList<DrawPath>());
    protected Path mDrawPath = new Path();
    /**
     * Holds segments removed by undo, in removal order; redo takes from its end, and clear and
     * clear-all empty it.
     */
    private List<DrawPath> mSavePathList = new ArrayList<>();
    private String penColor = "#000000";//画笔颜色
    private String doodleColor = "#ff000000";//涂抹颜色
    private float penWidth = 1.53125f;
    private float doodleWidth = 20;// 涂抹宽度
    /**
     * Refilled on every draw so the loop walks a private copy while other calls may still add to
     * mPathList.
     */
    private List<DrawPath> mPathListSnapshot = new ArrayList<DrawPath>();
    private static final String TAG = "NormalPen";
    private Context mContext;
    private boolean isDoodle = false;
    public float g_vx01, g_vy01, g_n_x0, g_n_y0;
    public float g_vx21, g_vy21, g_n_x2, g_n_y2;
    /**
     * Index 0 is the current segment start, 1 the pending control point, 2 the segment end and 3
     * the newest point; each p is the width at that point, and each v and n pair is a tangent and
     * its normal scaled to half that width.
     */
    public float g_x0, g_y0, g_x1, g_y1, g_x2, g_y2, g_x3, g_y3, g_p0, g_p1, g_p2, g_p3, g_norm;
    private int scale = 1;
    private int offsetX = 0, offsetY = 0;
    /**
     * Counts points handled since onDown: 1 records only a direction, 2 to 9999 emit a segment
     * ending at a midpoint, and 10000 or more emit one ending at the point itself.
     */
    private int gPIndex = 0;
    /**
     * Holds up to four pending points; onMove releases the oldest when a fifth arrives, and onUp
     * drains the rest.
     */
    private Queue<Dot> vector = new LinkedList<>();
    private Bitmap mBitmap;
    private static class DrawPath {
        public String color;//这条线路的颜色
        public Path path;//这条线路
        public float width;//画笔宽度
        public Xfermode xfermode;
    }

    public NormalPen3(Context context) {
        mContext = context;
        sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sPaint.setColor(Color.parseColor(penColor));
        sPaint.setStyle(Paint.Style.STROKE);
        // The starting width is one unit scaled by density, e.g. 1.5 pixels at density 2.
        sPaint.setStrokeWidth(transformWidth(1));
        sPaint.setAntiAlias(true);
        sPaint.setStrokeCap(Paint.Cap.ROUND);
        sPaint.setStrokeMiter(1.5f);
        sPaint.setDither(true);
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    private float transformWidth(float wd) {
        float density = mContext.getResources().getDisplayMetrics().density;
        Log.i(TAG, "transformWidth: width=" + wd + "///density=" + density);
        // Converts a width to pixels at three quarters of the density, e.g. 2 at density 3 gives
        // 4.5.
        return wd * density * 0.75f;
    }

    public void switchHandWrite() {
        isDoodle = false;
        sPaint.setStrokeCap(Paint.Cap.ROUND);
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // penWidth is reused as stored, and setPenWidth stores it already scaled by
        // transformWidth.
        sPaint.setStrokeWidth(penWidth);
    }

    public void switchDoodle() {
        isDoodle = true;
        sPaint.setStrokeCap(Paint.Cap.SQUARE);
        sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        sPaint.setStrokeWidth(doodleWidth);
    }

    @Override
    public void draws2(Canvas canvas) {
    }

    @Override
    public void setCurrentPenModel(int selectedPenModel) {

    }

    @Override
    public void setCurrentPageID(int bookId, int pageId) {

    }

    @Override
    public void setPenColor(String color) {
        // The colour is checked against the active mode's colour; if parseColor throws on a bad
        // string, the paint falls back to black and the stored colour stays unchanged.
        if (sPaint != null && !getPenColor().equals(color)) {
            try {
                sPaint.setColor(Color.parseColor(color));
                if (isDoodle){
                    doodleColor = color;
                }else{
                    penColor = color;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sPaint.setColor(Color.BLACK);
            }
        }
    }

    @Override
    public void setPenColor(int color) {
        if (sPaint != null && !penColor.equals(color)) {
            try {
                sPaint.setColor(color);
                // Stores the colour as eight hex digits with alpha, e.g. Color.RED becomes
                // "#FFFF0000", a form doPreDraw can parse again.
                String hexColor = String.format("#%08X", 0xFFFFFFFF & color);
                if (isDoodle){
                    doodleColor = hexColor;
                }else{
                    penColor = hexColor;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sPaint.setColor(Color.BLACK);
            }
        }
    }

    @Override
    public void setPenWidth(float width) {
        if (width == 1){
            width = 1.5f;
        }
        Log.i(TAG, "setPenWidth width: " + width);
        // Only the scaled width is stored, e.g. input 2 at density 2 stores 3.
        if (sPaint != null && penWidth != width) {
            float width1 = transformWidth(width);
            Log.i(TAG, "setPenWidth: " + width1);
            sPaint.setStrokeWidth(width1);
            if (isDoodle){
                doodleWidth = width1;
            }else{
                penWidth = width1;
            }
        }
    }

    @Override
    public String getPenColor() {
       return isDoodle?doodleColor:penColor;
    }

    @Override
    public float getPenWidth() {
        return isDoodle? doodleWidth :penWidth;
    }

    @Override
    public void setOpenOriginal(boolean openOriginal) {

    }

    @Override
    public boolean isOpenOriginal() {
        return false;
    }


    @Override
    public void onDown(float x, float y, int timestamp, Canvas canvas) {
        // Maps view coordinates through scale and offset, nudging x by 0.1.
        g_x0 = (x * scale + offsetX) + 0.1f;
        g_y0 = (y * scale) + offsetY;
        g_p0 = getPenWidth();

        gPIndex = 0;//第几点
        // Resets the taper that onUp builds up, so the new stroke starts at full width.
        mEndPenWidth = 0;
        if(vector.size() > 0){
            if (mDrawPath != null) {
                vector.clear();
            }
        }
        // The down point is queued with type 0 and move points with type 1.
        vector.offer(new Dot(x,y,0));
    }

    @Override
    public void onMove(float x, float y, int timestamp,int force, Canvas canvas) {
    }

    @Override
    public void onMove(float x, float y, int timestamp, Canvas canvas) {
        vector.offer(new Dot(x,y,1));
        // With five queued the oldest is processed, so each segment lags four moves behind the
        // finger.
        if (vector.size() == 5){
            Dot dot = vector.poll();
            onMoveAndUp(dot.x,dot.y,timestamp,canvas);
        }
    }

    private void onMoveAndUp(float x, float y, int timestamp, Canvas canvas) {
        gPIndex += 1;//第几点
        if (gPIndex == 1) {
            g_x1 = (x * scale + offsetX) + 0.1f;
            g_y1 = (y * scale) + offsetY;
            g_p1 = getPenWidth(timestamp);

            g_vx01 = g_x1 - g_x0;
            g_vy01 = g_y1 - g_y0;

            // The small constant keeps the root above zero for repeated points; the tangent ends
            // up half the width long, e.g. a step of (3,4) with width 2 gives (0.6,0.8) and normal
            // (0.8,-0.6).
            g_norm = 2.0f * (float) Math.sqrt(g_vx01 * g_vx01 + g_vy01 * g_vy01 + 0.0001f);
            g_vx01 = (g_vx01 / g_norm) * g_p0;
            g_vy01 = (g_vy01 / g_norm) * g_p0;
            g_n_x0 = g_vy01;
            g_n_y0 = -g_vx01;
        } else if (gPIndex > 1 && gPIndex < 10000) {
            g_x3 = (x * scale + offsetX) + 0.1f;
            g_y3 = (y * scale) + offsetY;
            g_p3 = getPenWidth(timestamp);

            // Ending at the midpoint of the control point and the new point lets neighbouring
            // segments meet with the same tangent.
            g_x2 = (g_x1 + g_x3) / 2;
            g_y2 = (g_y1 + g_y3) / 2;
            g_p2 = (g_p1 + g_p3) / 2;

            g_vx21 = g_x1 - g_x2;
            g_vy21 = g_y1 - g_y2;

            g_norm = 2.0f * (float) Math.sqrt(g_vx21 * g_vx21 + g_vy21 * g_vy21 + 0.0001f);
            g_vx21 = (g_vx21/g_norm)*g_p2;
            g_vy21 = (g_vy21/g_norm)*g_p2;
            g_n_x2 = -g_vy21;
            g_n_y2 =  g_vx21;

            // Four cubics trace one edge forward, a round cap at the end, the other edge back and
            // a round cap at the start, closing the outline.
            mDrawPath = new Path();
            mDrawPath.moveTo(g_x0 + g_n_x0, g_y0 + g_n_y0);
            mDrawPath.cubicTo(g_x1 + g_n_x0, g_y1 + g_n_y0, g_x1 + g_n_x2, g_y1 + g_n_y2, g_x2 + g_n_x2, g_y2 + g_n_y2);
            mDrawPath.cubicTo(g_x2 + g_n_x2 - g_vx21, g_y2 + g_n_y2 - g_vy21, g_x2 - g_n_x2 - g_vx21, g_y2 - g_n_y2 - g_vy21, g_x2 - g_n_x2, g_y2 - g_n_y2);
            mDrawPath.cubicTo(g_x1 - g_n_x2, g_y1 - g_n_y2, g_x1 - g_n_x0, g_y1 - g_n_y0, g_x0 - g_n_x0, g_y0 - g_n_y0);
            mDrawPath.cubicTo(g_x0 - g_n_x0 - g_vx01, g_y0 - g_n_y0 - g_vy01, g_x0 + g_n_x0 - g_vx01, g_y0 + g_n_y0 - g_vy01, g_x0 + g_n_x0, g_y0 + g_n_y0);

            addList();
            // The segment end becomes the next start and the newest point the next control; the
            // tangent is negated because g_vx21 points back toward the control point.
            g_x0 = g_x2;
            g_y0 = g_y2;
            g_p0 = g_p2;
            g_x1 = g_x3;
            g_y1 = g_y3;
            g_p1 = g_p3;
            g_vx01 = -g_vx21;
            g_vy01 = -g_vy21;
            g_n_x0 = g_n_x2;
            g_n_y0 = g_n_y2;
        } else if (gPIndex>=10000) {
            // EndStroke
            g_x2 = (x * scale + offsetX) + 0.1f;
            g_y2 = (y * scale) + offsetY;
            // The last point is used as the end itself rather than a midpoint.
            g_p2 = getPenWidth(timestamp);

            g_vx21 = g_x1 - g_x2;
            g_vy21 = g_y1 - g_y2;

            g_norm = 2.0f * (float)Math.sqrt(g_vx21*g_vx21 + g_vy21*g_vy21 + 0.0001f);
            g_vx21 = (g_vx21/g_norm)*g_p2;
            g_vy21 = (g_vy21/g_norm)*g_p2;
            g_n_x2 = -g_vy21;
            g_n_y2 =  g_vx21;

            mDrawPath = new Path();
            mDrawPath.moveTo(g_x0 + g_n_x0, g_y0 + g_n_y0);
            mDrawPath.cubicTo(g_x1 + g_n_x0, g_y1 + g_n_y0, g_x1 + g_n_x2, g_y1 + g_n_y2, g_x2 + g_n_x2, g_y2 + g_n_y2);
            mDrawPath.cubicTo(g_x2 + g_n_x2-g_vx21, g_y2 + g_n_y2-g_vy21, g_x2 - g_n_x2-g_vx21, g_y2 - g_n_y2-g_vy21, g_x2 - g_n_x2, g_y2 - g_n_y2);
            mDrawPath.cubicTo(g_x1 - g_n_x2, g_y1 - g_n_y2, g_x1 - g_n_x0, g_y1 - g_n_y0, g_x0 - g_n_x0, g_y0 - g_n_y0);
            mDrawPath.cubicTo(g_x0 - g_n_x0-g_vx01, g_y0 - g_n_y0-g_vy01, g_x0 + g_n_x0-g_vx01, g_y0 + g_n_y0-g_vy01, g_x0 + g_n_x0, g_y0 + g_n_y0);

            addList();
        }
    }

    private void addList() {
        DrawPath mDrawPathTemp = new DrawPath();
        // Each segment stores the colour, width and blend mode of the mode it was drawn in.
        mDrawPathTemp.color = getPenColor();
        mDrawPathTemp.width = getPenWidth();
        mDrawPathTemp.xfermode = new PorterDuffXfermode(isDoodle ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.SRC);
        mDrawPathTemp.path = mDrawPath;
        // One entry per segment, so undo removes a single segment rather than a whole stroke.
        mPathList.add(mDrawPathTemp);
    }

    @Override
    public void onUp(float x, float y, int timestamp,Canvas canvas) {
        for (Dot dot : vector){
            synchronized (this) {
                // Each queued point raises mEndPenWidth by width/(n+1), and timestamp 0 makes
                // getPenWidth(int) subtract it; with width 4 and four queued points the widths
                // fall to 3.2, 2.4, 1.6 and 0.8.
                mEndPenWidth += (getPenWidth() / (vector.size() + 1));
                onMoveAndUp(dot.x,dot.y,0,canvas);
            }
        }
        // The up point itself is processed last, at the same width as the last queued point, and
        // then the taper is reset.
        onMoveAndUp(x,y,0,canvas);
        mEndPenWidth = 0;
        vector.clear();
    }

    @Override
    public synchronized void draws(Canvas canvas) {
        if (mPathList == null) return;
        doPreDraw(canvas);//线程安全
    }

    /**
     * 绘制之前保存的轨迹
     */
    private synchronized void doPreDraw(Canvas canvas) {
        // Copying under this lock keeps iteration off the shared list while a touch thread may
        // append to it.
        mPathListSnapshot.clear();
        mPathListSnapshot.addAll(mPathList);
        for (DrawPath drawPath : mPathListSnapshot) {
            // The shared paint's colour and blend mode are replaced for each path and left set to
            // the last path's. setPenColor compares against the mode's colour, not against the paint.
            sPaint.setColor(Color.parseColor(drawPath.color));
            sPaint.setXfermode(drawPath.xfermode);
            canvas.drawPath(drawPath.path, sPaint);
        }
    }

    @Override
    public void clear() {
        // Clearing both lists leaves nothing for redo.
        lastListSize = 0;
        mPathList.clear();
        mSavePathList.clear();
    }

    public void redo() {
        if (mSavePathList != null && mSavePathList.size() > 0) {
            // Redo brings back the most recently undone segment first, because undo appends to the
            // end of mSavePathList.
            mPathList.add(mSavePathList.get(mSavePathList.size() - 1));
            mSavePathList.remove(mSavePathList.size() - 1);
        }
    }

    private static int lastListSize = 0;

    public void undo() {
        if (mPathList != null && mPathList.size() > 0) {
            Log.i(TAG, "undo: "+mSavePathList.size());
            // Only the newest segment moves to the redo list per call.
            DrawPath drawPath = mPathList.get(mPathList.size() - 1);
            mSavePathList.add(drawPath);
            mPathList.remove(drawPath);
            if (lastListSize > 0) {
                lastListSize--;
            }
        } else {
            // An empty list only shows a short message and changes nothing.
            Toast.makeText(mContext, "无可撤销数据", Toast.LENGTH_SHORT).show();
        }
    }

    public class Dot {

        public float x;
        public float y;
        public int type;
        public Dot(float x, float y,int type) {
            this.x = x;
            this.y = y;
            this.type = type;
        }
    }

    /**
     * Static, so every pen instance shares this taper amount.
     */
    private static float mEndPenWidth = 0;

    public float getPenWidth(int timestamp) {
        // A nonzero timestamp returns the full width; zero returns the width minus the taper, with
        // 0.1 as the floor once the taper reaches the full width.
        return timestamp == 0 ? (mEndPenWidth< getPenWidth()?getPenWidth()-mEndPenWidth : 0.1f):getPenWidth();
    }
}
