package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.midera.tqlpencomm.listener.OnBLEWriteDataListener;
import com.midera.tqlpencomm.util.BLELogUtil;

import java.util.UUID;

/**
 * Writes one characteristic. The result comes back through the GATT callback's
 * onCharacteristicWrite; a write that cannot even be issued (no GATT, service, characteristic or
 * data, or refused by the stack) is reported as onWriteDataFailure on a new thread, as the stack
 * would, so PenCommAgent has queued its busy marker first and its write queue moves on.
 */
public class BLEWriteData {
    private static final String TAG = "BLEWriteData";
    private OnBLEWriteDataListener onBLEWriteDataListener;

    /**
     * PenCommAgent passes itself; taking the listener type keeps this class free of the agent.
     */
    public BLEWriteData(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    public void setOnBLEWriteDataListener(OnBLEWriteDataListener listener) {
        this.onBLEWriteDataListener = listener;
    }

    /**
     * The listener goes to the callback before any check, so the outcome of this write from
     * onCharacteristicWrite reaches the current listener.
     */
    public void writeData(BluetoothGatt gatt, BLEGattCallback callback, String serviceUuid,
                          String charUuid, byte[] data) {
        if (callback != null) {
            callback.setOnBLEWriteDataListener(onBLEWriteDataListener);
        }
        if (gatt == null || serviceUuid == null || charUuid == null || data == null) {
            fail("写数据失败: no gatt or data");
            return;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed UUID string; only null
        // strings are caught above.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        if (characteristic == null) {
            fail("写数据失败: no characteristic " + charUuid);
            return;
        }
        // The value must be set on the characteristic before the write is issued, since the write
        // sends what the characteristic holds.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            fail("写数据失败: write refused");
        }
    }

    private void fail(final String message) {
        BLELogUtil.e(TAG, message);
        // Read once, so a later setOnBLEWriteDataListener does not redirect a failure already
        // under way.
        final OnBLEWriteDataListener listener = onBLEWriteDataListener;
        if (listener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onWriteDataFailure(new BLEException(message));
            }
        }).start();
    }
}
