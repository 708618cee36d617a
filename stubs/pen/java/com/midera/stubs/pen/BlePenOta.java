package com.midera.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the smart pen's OTA link, a device these machines lack, on Robolectric's Bluetooth
 * shadows: the second connection the pen accepts in OTA mode (BlePen hands it over). It offers
 * service f200 with write characteristic f201; each write is acknowledged on the air thread,
 * GATT_SUCCESS when {@link PenFirmware#otaData} takes it, GATT_FAILURE when not. Connection and
 * discovery events reach the app's callback on the air thread too.
 */
class BlePenOta extends BluetoothGattCallback {
    private final BluetoothGattCallback app;
    private final PenFirmware firmware;
    private final Executor air;

    BlePenOta(BluetoothGatt g, PenFirmware firmware, Executor air, String mac) {
        this.firmware = firmware;
        this.air = air;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(uuid("f200"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("f201"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        air.execute(() -> shadow.notifyConnection(mac));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        air.execute(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        air.execute(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        boolean taken = firmware.otaData(shadowOf(g).getLatestWrittenBytes());
        air.execute(() -> app.onCharacteristicWrite(g, c, taken ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE));
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }
}
