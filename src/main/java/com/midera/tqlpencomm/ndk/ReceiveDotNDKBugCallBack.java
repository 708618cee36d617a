/*
 * JNA callback registered through NdkUtil to receive error text from the native library.
 */
package com.midera.tqlpencomm.ndk;

import com.sun.jna.Callback;

public interface ReceiveDotNDKBugCallBack extends Callback {
    void onReceiveBug(String str);
}
