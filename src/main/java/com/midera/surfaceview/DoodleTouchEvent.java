package com.midera.surfaceview;

/**
 * Callbacks for one stroke: onDown, then any number of onMove calls, then onUp. Time is a long in
 * milliseconds, unlike the int time in BasePen.
 */
public interface DoodleTouchEvent {

    /**
     * Touch address point
     *
     * @param x        X
     * @param y        Y
     * @param pressure pressure
     * @param t        time(ms)
     */
    void onMove(float x, float y, int pressure, long t);

    /**
     * the pen is down.
     *
     * @param x        the current x
     * @param y        the current y
     * @param pressure the current pressure
     * @param t        the current time
     */
    void onDown(float x, float y, int pressure, long t);

    /**
     * the pen is up.
     *
     * @param x        the current x
     * @param y        the current y
     * @param pressure the current pressure
     * @param t        the current time
     */
    void onUp(float x, float y, int pressure, long t);

}
