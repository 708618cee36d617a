/*
 * Wraps android.util.Log so every message carries TAG, and gates all output on the static ENABLE
 * switch. When ENABLE is false, every logging method returns 0 without logging, isLoggable returns
 * false, and getStackTraceString returns only the throwable's message.
 */
package com.midera.tqlpencomm.firmware.controller;

public class TelinkLog {

    public static final String TAG = "TelinkBluetoothSDK";

    /**
     * ENABLE is checked first, so the platform's per-tag level setting is consulted only while
     * logging is on.
     */
    public static boolean isLoggable(int level) {
        boolean enable = ENABLE;
        if (!enable)
            return false;

        return android.util.Log.isLoggable(TAG, level);
    }

    /**
     * When logging is off, getMessage is called on tr directly, so tr must not be null.
     */
    public static String getStackTraceString(Throwable tr) {
        if (!ENABLE)
            return tr.getMessage();
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Returns the count reported by Log.println, or 0 when disabled.
     */
    public static int println(int priority, String msg) {
        if (!ENABLE)
            return 0;


        return android.util.Log.println(priority, TAG, msg);
    }

    public static int v(String msg) {
        if (!ENABLE)
            return 0;

        return android.util.Log.v(TAG, msg);
    }

    public static int v(String msg, Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.v(TAG, msg, tr);
    }

    public static int d(String msg) {
        if (!ENABLE)
            return 0;

        return android.util.Log.d(TAG, msg);
    }

    public static int d(String msg, Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.d(TAG, msg, tr);
    }

    public static int i(String msg) {
        if (!ENABLE)
            return 0;

        return android.util.Log.i(TAG, msg);
    }

    public static int i(String msg, Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.i(TAG, msg, tr);
    }

    public static int w(String msg) {
        if (!ENABLE)
            return 0;

        return android.util.Log.w(TAG, msg);
    }

    public static int w(String msg, Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.w(TAG, msg, tr);
    }

    public static int w(Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.w(TAG, tr);
    }

    public static int e(String msg) {
        if (!ENABLE)
            return 0;

        return android.util.Log.w(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        if (!ENABLE)
            return 0;

        return android.util.Log.e(TAG, msg, tr);
    }

    /**
     * Public and mutable, so any caller can switch all logging on or off at run time; each method
     * reads it on every call.
     */
    public static boolean ENABLE = true;

}
