/*
 * Forwards pen dots to one shared test listener through a lazily created singleton. Each of the
 * three send methods picks a live-dot or offline-stroke callback from its flag, and does nothing
 * until a listener has been set.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.OnTestDataListener;

class TextDataUtil {
    protected static TextDataUtil mTextDataUtil;

    protected TextDataUtil() {

    }

    /**
     * Stays null until setOnTestDataListener is called; while null, every send method drops its
     * dot without notifying anyone.
     */
    private OnTestDataListener onTestDataListener;

    protected void setOnTestDataListener(OnTestDataListener onTestDataListener) {
        this.onTestDataListener = onTestDataListener;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    protected static TextDataUtil getInstance() {
        if (mTextDataUtil == null) {
            mTextDataUtil = new TextDataUtil();
        }
        return mTextDataUtil;
    }

    protected void sendPointDotNDK(Dot dot, boolean isRealTime) {
        if (onTestDataListener == null) {
            return;
        } else {
            // True sends the dot to the real-time callback; false treats it as part of offline
            // strokes.
            if (isRealTime) {
                onTestDataListener.onReceiveDotNDK(dot);
            } else {
                onTestDataListener.onReceiveOfflineStrokesNDK(dot);
            }
        }
    }

    protected void sendPointDotLinK(Dot mDot, boolean isRealTime) {
        if (onTestDataListener == null) {
            return;
        } else {
            if (onTestDataListener != null) {
                if (isRealTime) {
                    onTestDataListener.onReceiveDotLinK(mDot);
                } else {
                    onTestDataListener.onReceiveOfflineStrokesLinK(mDot);
                }

            }
        }
    }

    /**
     * Calls onReceiveNumber before each dot in both modes, so the listener can count dots before
     * handling them.
     */
    protected void sendPointDotTest(Dot mDot, boolean isRealTime) {
        if (onTestDataListener == null) {
            return;
        } else {
            onTestDataListener.onReceiveNumber();
            if (isRealTime) {
                onTestDataListener.onReceiveDotTest(mDot);
            } else {
                onTestDataListener.onReceiveOfflineStrokesTest(mDot);
            }
        }
    }


}
