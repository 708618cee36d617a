/*
 * Delivers a received byte array together with the isLiad flag.
 */
package com.midera.tqlpencomm.listener;

public interface OnBLEDataListener {
    void onBLEDataSuccess(byte[] array, boolean isLiad);
}
