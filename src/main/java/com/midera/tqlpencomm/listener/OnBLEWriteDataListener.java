/*
 * BLEWriteData reports writes it cannot issue through onWriteDataFailure, from a new thread;
 * success carries the GATT, characteristic and status.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.midera.tqlpencomm.BLEException;

/**
 * Outcome of one characteristic write.
 */
public interface OnBLEWriteDataListener {

    void onWriteDataSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onWriteDataFailure(BLEException bleException);
}
