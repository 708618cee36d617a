package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;

import com.midera.tqlpencomm.BLEException;

/**
 * GATT connection events as BLEGattCallback sorts them: a link up, a failed connect, finished
 * service discovery, a disconnect that was asked for, and a dropped link (onReConnect).
 */
public interface OnBLEConnectListener {

    void onConnectSuccess(BluetoothGatt gatt, int status, int newstatus);

    /**
     * status is the status the GATT callback gave for the failed connect.
     */
    void onConnectFailure(BluetoothGatt gatt, BLEException exception, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onDisConnected(BluetoothGatt gatt, int status, int newStatus);

    /**
     * Raised for a link that dropped; a disconnect that was asked for goes to onDisConnected.
     */
    void onReConnect(BluetoothGatt gatt, int status);
}
