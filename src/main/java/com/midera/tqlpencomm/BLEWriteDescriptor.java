package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Enables notifications of one characteristic: switches them on locally and writes
 * ENABLE_NOTIFICATION_VALUE into its descriptor (the CCCD 0x2902). False when the GATT, service,
 * characteristic or descriptor is missing or a step is refused; the outcome of the write itself
 * comes back through the GATT callback's onDescriptorWrite.
 */
public class BLEWriteDescriptor {

    /**
     * Only the GATT is checked for null; the three UUID strings must be valid, as UUID.fromString
     * throws on null or malformed input.
     */
    public boolean writeDescriptor(BluetoothGatt gatt, String serviceUuid, String charUuid, String descriptorUuid) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic =
                service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        // Local notification is switched on first; if that is refused, the descriptor is never
        // written.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor == null) {
            return false;
        }
        // The value is set before the write, which sends what the descriptor holds.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
