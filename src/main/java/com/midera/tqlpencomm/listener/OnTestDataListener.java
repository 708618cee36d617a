/*
 * Delivers live and offline dots in NDK, LinK and Test variants, plus a number signal.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.bean.Dot;

public interface OnTestDataListener {

    void onReceiveDotNDK(Dot dot);

    void onReceiveDotLinK(Dot dot);

    void onReceiveDotTest(Dot dot);

    void onReceiveOfflineStrokesNDK(Dot dot);

    void onReceiveOfflineStrokesLinK(Dot dot);

    void onReceiveOfflineStrokesTest(Dot dot);

    void onReceiveNumber();

}
