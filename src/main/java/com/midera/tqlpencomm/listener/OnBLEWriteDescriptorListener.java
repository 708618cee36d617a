/*
 * Success hands over the GATT, the descriptor and a status; failure carries only a BLEException,
 * so no descriptor or status reaches it.
 */
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.midera.tqlpencomm.BLEException;

/**
 * Outcome of one descriptor write (enabling a notification).
 */
public interface OnBLEWriteDescriptorListener {

    void onWriteDescriptorSuccess(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onWriteDescriptorFailure(BLEException bleException);
}
