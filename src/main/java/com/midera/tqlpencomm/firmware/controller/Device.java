package com.midera.tqlpencomm.firmware.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The pen reached over a GATT link of its own, to send it a firmware image (OTA).
 *
 * Transfer layout:
 * - service 0000f200-0000-1000-8000-00805f9b34fb (the pen's offline service), characteristic
 *   0000f201-0000-1000-8000-00805f9b34fb (its write characteristic), written with response
 *   (WRITE_TYPE_DEFAULT), one write at a time: the next one goes when onCharacteristicWrite
 *   reports GATT_SUCCESS for the last.
 * - chunk i (i = 0, 1, 2, ...): [i & 0xFF, (i >> 8) & 0xFF, image bytes 16*i .. 16*i+15]; the last
 *   chunk carries the 1..16 bytes left. An image needs fewer than 0xFFFF chunks.
 * - end marker after the last chunk: [0xFF, 0xFF].
 * - result: the end marker acknowledged with GATT_SUCCESS is success (state 1). A write that can
 *   not be issued or is answered with another status, a missing service or characteristic, or a
 *   disconnect during the transfer is failure (state 0). Each acknowledged chunk reports state 2
 *   with getOtaProgress() = acknowledged chunks * 100 / chunks. The link is closed at the end.
 * Callbacks run on the main looper. scanRecord and rssi are not needed for the transfer.
 */
public class Device {

    /**
     * Values passed to onOtaStateChanged; OtaUpgrader maps them to its own result codes.
     */
    private static final int STATE_FAILURE = 0;
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_PROGRESS = 2;

    private static final UUID SERVICE_UUID = UUID.fromString("0000f200-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000f201-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 16;

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private Callback callback;
    private byte[] firmware;
    private int chunks;
    private int sent;
    private boolean running;

    public interface Callback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device);

        void onOtaStateChanged(Device device, int state);
    }

    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void connect(Context context) {
        TelinkLog.i("connect " + device.getAddress());
        // autoConnect false asks for a direct connection. The GATT kept here is the one writeNext
        // and finish use.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void startOta(byte[] firmware) {
        this.firmware = firmware;
        // Ceiling division. For example, 40 bytes make (40 + 15) / 16 = 3 chunks of 16, 16 and 8
        // bytes. An empty image makes 0 chunks, and the end marker goes first.
        chunks = (firmware.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        sent = 0;
        running = true;
        TelinkLog.i("startOta " + firmware.length + " bytes, " + chunks + " chunks");
        writeNext();
    }

    /**
     * Percent of the chunks the pen has acknowledged.
     */
    public int getOtaProgress() {
        // With no chunks this reports 100 rather than dividing by zero. For example, 2 of 3 chunks
        // acknowledged gives 66.
        return chunks == 0 ? 100 : sent * 100 / chunks;
    }

    private void writeNext() {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
        // Chunk indexes are 16-bit and must stay below 0xFFFF, which is the end marker, so such an
        // image fails before anything is sent.
        if (characteristic == null || chunks >= 0xFFFF) {
            finish(STATE_FAILURE);
            return;
        }
        byte[] data;
        // sent equals chunks only after every chunk is acknowledged; that write is the end marker.
        if (sent < chunks) {
            int offset = sent * CHUNK_SIZE;
            // The last chunk carries what is left. For example, with 40 bytes and sent = 2, the
            // offset is 32 and the length is 8.
            int length = Math.min(CHUNK_SIZE, firmware.length - offset);
            data = new byte[length + 2];
            // The index goes low byte first. For example, 300 becomes 0x2C 0x01.
            data[0] = (byte) sent;
            data[1] = (byte) (sent >> 8);
            System.arraycopy(firmware, offset, data, 2, length);
        } else {
            data = new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
        // Writing with response is what makes onCharacteristicWrite pace the transfer, one chunk
        // per acknowledgement.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            finish(STATE_FAILURE);
        }
    }

    private void finish(int state) {
        TelinkLog.i("ota finished, state " + state);
        // Cleared before the callback, so a write result already posted returns early and a later
        // disconnect does not report failure a second time.
        running = false;
        gatt.close();
        callback.onOtaStateChanged(this, state);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            // GATT callbacks arrive off the main thread. Posting keeps sent, chunks and running on
            // the main looper only.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        callback.onConnected(Device.this);
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A drop during the transfer is reported as failure before onDisconnected.
                        if (running)
                            finish(STATE_FAILURE);
                        callback.onDisconnected(Device.this);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        callback.onServicesDiscovered(Device.this);
                    else
                        g.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            // Writes to other characteristics are ignored before posting, so they never advance
            // the transfer.
            if (!CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!running)
                        return;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        finish(STATE_FAILURE);
                    } else if (sent == chunks) {
                        finish(STATE_SUCCESS);
                    } else {
                        // Counted before the progress report, so getOtaProgress includes this
                        // chunk.
                        sent++;
                        callback.onOtaStateChanged(Device.this, STATE_PROGRESS);
                        writeNext();
                    }
                }
            });
        }
    };
}
