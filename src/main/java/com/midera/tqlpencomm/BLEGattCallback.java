/*
 * Receives GATT events from the Android stack and passes each one to one of four optional
 * listeners; an event is dropped when its listener is null. The connected flag is updated on every
 * connection change before the listener check, so isConnected stays correct even with no listener.
 * On API 33+, characteristic notifications are routed into the older overload. Write results are
 * split into success and failure by GATT_SUCCESS.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.midera.tqlpencomm.listener.OnBLEConnectListener;
import com.midera.tqlpencomm.listener.OnBLEReceiveDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.listener.OnBLEWriteDescriptorListener;

/**
 * Routes GATT events to the four listeners. Connection changes: connected with GATT_SUCCESS is a
 * success; disconnected with GATT_SUCCESS is a disconnect that was asked for; disconnected with an
 * error status (8 timeout, 62, 133 …) is a dropped link (onReConnect); a connected state with an
 * error status is a failure. It also keeps whether the link is up, for BLEBluetoothGattPool.
 */
public class BLEGattCallback extends BluetoothGattCallback {
    private OnBLEConnectListener onBLEConnectListener;
    private OnBLEReceiveDataListener onBLEReceiveDataListener;
    private OnBLEWriteDataListener onBLEWriteDataListener;
    private OnBLEWriteDescriptorListener onBLEWriteDescriptorListener;
    /**
     * volatile because the stack writes it on its callback thread while BLEBluetoothGattPool reads
     * it from other threads.
     */
    private volatile boolean connected = false;

    public void setOnBLEConnectListener(OnBLEConnectListener listener) {
        this.onBLEConnectListener = listener;
    }

    public void setOnBLEReceiveDataListener(OnBLEReceiveDataListener listener) {
        this.onBLEReceiveDataListener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    public void setOnBLEWriteDescriptorListener(OnBLEWriteDescriptorListener listener) {
        this.onBLEWriteDescriptorListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only success plus connected gives true; any other pair clears it. For example, status
        // 133 with state disconnected gives false and leads to onReConnect.
        connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
        // The flag is already updated, so returning here still keeps isConnected right.
        if (onBLEConnectListener == null) {
            return;
        }
        if (connected) {
            onBLEConnectListener.onConnectSuccess(gatt, status, newState);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onBLEConnectListener.onDisConnected(gatt, status, newState);
            } else {
                onBLEConnectListener.onReConnect(gatt, status);
            }
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The status code is put into the message for the listener.
            onBLEConnectListener.onConnectFailure(gatt, new BLEException("连接失败 status=" + status), status);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (onBLEConnectListener != null) {
            // Forwarded for every status, success or not, so the listener must check it.
            onBLEConnectListener.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (onBLEReceiveDataListener != null) {
            // The listener reads the bytes through characteristic.getValue().
            onBLEReceiveDataListener.onReceiveData(characteristic);
        }
    }

    /**
     * API 33+ hands the value separately; it is put into the characteristic so listeners read it
     * through getValue() as before.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // Reuses the two-argument overload, so the listener null check is done in one place for
        // both API levels.
        onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (onBLEWriteDataListener == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Any status other than GATT_SUCCESS is reported as a failure, with the status in the
            // message.
            onBLEWriteDataListener.onWriteDataSuccess(gatt, characteristic, status);
        } else {
            onBLEWriteDataListener.onWriteDataFailure(new BLEException("写数据失败 status=" + status));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (onBLEWriteDescriptorListener == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Same split as for writes: success passes the descriptor on, and any other status
            // becomes a BLEException.
            onBLEWriteDescriptorListener.onWriteDescriptorSuccess(gatt, descriptor, status);
        } else {
            onBLEWriteDescriptorListener.onWriteDescriptorFailure(new BLEException("写特征失败 status=" + status));
        }
    }
}
