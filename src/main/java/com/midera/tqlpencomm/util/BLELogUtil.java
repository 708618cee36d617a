package com.midera.tqlpencomm.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for the SDK. Logging is on until isShowLog(false) switches
 * it off; the one-argument forms log under the tag "BLELogUtil".
 */
public class BLELogUtil {
    private static final String TAG = "BLELogUtil";
    /**
     * This is one static switch, so turning it off silences every caller of the SDK at once.
     */
    private static boolean showLog = true;

    /**
     * Despite its name this is a setter: true switches logging on, false switches it off.
     */
    public static void isShowLog(boolean isShowLog) {
        showLog = isShowLog;
    }

    public static void d(String tag, String msg) {
        if (showLog) {
            // String.valueOf logs a null msg as "null" instead of passing null to Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (showLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (showLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }
}
