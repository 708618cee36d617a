package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A notification arrived; its bytes are readable through characteristic.getValue().
 */
public interface OnBLEReceiveDataListener {
    /**
     * The characteristic's UUID tells which channel the bytes arrived on.
     */
    void onReceiveData(BluetoothGattCharacteristic characteristic);
}
