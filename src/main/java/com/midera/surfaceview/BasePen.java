package com.midera.surfaceview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 功能：画笔抽象类，绘制多种效果
 */
public abstract class BasePen {

    /**
     * 绘制历史操作内容
     */
    public abstract void draws(Canvas canvas);

    /**
     * Same signature as draws; callers choose between the two drawing passes.
     */
    public abstract void draws2(Canvas canvas);

    /**
     * @param x
     * @param y
     * @param p
     * @param t
     */
    public abstract void onMove(float x, float y, int p, int t, Canvas canvas);

    /**
     * 手触屏移动
     *
     * @param x
     * @param y
     */
    public abstract void onMove(float x, float y, int t, Canvas mCanvas);

    /**
     * 手触屏按下
     *
     * @param x
     * @param y
     */
    public abstract void onDown(float x, float y, int t, Canvas mCanvas);

    /**
     * 手触屏抬起
     *
     * @param x
     * @param y
     */
    public abstract void onUp(float x, float y, int t, Canvas canvas);

    /**
     * @param bitmap
     */
    public abstract void setBitmap(Bitmap bitmap);

    /**
     * 设置当前绘制的Page
     *
     * @param bookID   owner
     * @param pageID   UID
     */
    public abstract void setCurrentPageID(int bookID, int pageID);

    /**
     * The pen model is an int whose meaning is set by the subclass.
     */
    public abstract void setCurrentPenModel(int penModel);

    /**
     * 清除画布
     */
    public abstract void clear();

    /**
     * Width set through setPenWidth should be returned here.
     */
    public abstract float getPenWidth();

    public abstract String getPenColor();

    public abstract void setPenWidth(float width);

    /**
     * 根据颜色设置画笔颜色
     *
     * @param colorValue
     */
    public abstract void setPenColor(String colorValue);

    /**
     * The int overload takes a color id, while the String overload takes a color value.
     */
    public abstract void setPenColor(int colorId);

    /**
     * Switches whether isOpenOriginal reports true; subclasses decide what drawing depends on it.
     */
    public abstract void setOpenOriginal(boolean isOpen);

    public abstract boolean isOpenOriginal();

}
