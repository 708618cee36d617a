package com.midera.surfaceview;

/**
 * Callbacks for pan, pinch-zoom and fling gestures on the drawing surface.
 */
public interface OnGestureListener {
    /**
     * 当拖动时，手移动的距离
     *
     * @param dx
     * @param dy
     */
    void onDrag(Float dx, Float dy);

    /**
     * 当放大、缩小时缩放的倍数值
     *
     * @param scaleFactor 缩放因子
     * @param focusX      缩放的x坐标
     * @param focusY      缩放的y坐标
     */
    void onScale(Float scaleFactor, Float focusX, Float focusY);

    /**
     * 当移动时，手移动的速度
     *
     * @param startX
     * @param startY
     * @param velocityX
     * @param velocityY
     */
    void onFling(Float startX, Float startY, Float velocityX, Float velocityY);
}
