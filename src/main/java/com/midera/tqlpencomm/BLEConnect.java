package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;

import com.midera.tqlpencomm.util.BLELogUtil;

/**
 * Opens a GATT connection to a pen by MAC address over LE (no auto-connect). Returns null when no
 * adapter is there, the address is invalid or the stack gives no GATT.
 */
public class BLEConnect {
    private static final String TAG = "BLEConnect";

    public BluetoothGatt connect(Context context, String mac, BLEGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress only accepts upper-case hex, so a lower-case MAC is upper-cased
        // before the check.
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            BLELogUtil.e(TAG, "connect failed, mac=" + mac);
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 on, LE transport is forced, so a dual-mode device is not reached over
            // classic Bluetooth.
            return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        }
        return device.connectGatt(context, false, callback);
    }
}
