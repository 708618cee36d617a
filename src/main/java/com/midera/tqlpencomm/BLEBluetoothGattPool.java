package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The GATT and its callback per pen, keyed by the upper-case MAC; lookups ignore case and a null
 * MAC finds nothing. disconnectGatt only asks the link to drop (the callback then reports it);
 * closeGatt and clear also close the GATT and forget it.
 */
public class BLEBluetoothGattPool {
    private final ConcurrentHashMap<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, BLEGattCallback> callbackMap = new ConcurrentHashMap<>();

    /**
     * The MAC must not be null. Both maps get the same key, so the GATT and its callback are
     * always found together.
     */
    public void setBluetoothGatt(String mac, BluetoothGatt gatt, BLEGattCallback callback) {
        gattMap.put(mac.toUpperCase(), gatt);
        callbackMap.put(mac.toUpperCase(), callback);
    }

    public BluetoothGatt getBluetoothGatt(String mac) {
        return mac == null ? null : gattMap.get(mac.toUpperCase());
    }

    public BLEGattCallback getBluetoothGattCallback(String mac) {
        return mac == null ? null : callbackMap.get(mac.toUpperCase());
    }

    public boolean isConnect(String mac) {
        BLEGattCallback callback = getBluetoothGattCallback(mac);
        // A stored GATT is not enough; its callback must also report a live link.
        return getBluetoothGatt(mac) != null && callback != null && callback.isConnected();
    }

    public void disconnectGatt(String mac) {
        BluetoothGatt gatt = getBluetoothGatt(mac);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void closeGatt(String mac) {
        if (mac == null) {
            return;
        }
        callbackMap.remove(mac.toUpperCase());
        BluetoothGatt gatt = gattMap.remove(mac.toUpperCase());
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void clear() {
        // The map's iterator is weakly consistent, so closeGatt can remove entries during this
        // loop without an error.
        for (String mac : gattMap.keySet()) {
            closeGatt(mac);
        }
        callbackMap.clear();
    }
}
