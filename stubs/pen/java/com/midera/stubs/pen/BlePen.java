package com.midera.stubs.pen;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the smart pen's Bluetooth side, a device these machines lack, on Robolectric's
 * Bluetooth shadows. It switches the phone's Bluetooth on and advertises the pen (a scan record
 * whose 16-bit service list holds 0xF100), accepts a GATT connection to its address and offers
 * three services: command f100 (notify f101, write f102), stroke fff0 (notify fff1, write fff2)
 * and offline f200 (notify f202, write f201), each notify characteristic with its CCCD.
 * <p>
 * Like a real stack it calls the app's GATT callback later, on its own thread: write and
 * descriptor callbacks, connection changes, and notifications, which go only to characteristics
 * whose CCCD the app has enabled. Each frame written to f102 is answered by {@link Pen#answer}
 * (worked out at once, so a pause takes effect when written) and the replies are notified on
 * f101; a running offline transfer sends a packet on f202 every {@link #packetInterval} ms and
 * then the end status on f101. {@link #write} makes the pen write strokes: live on fff1 while
 * linked, else stored offline. {@link #setInRange}(false) drops the link (status 8) and refuses
 * connections (status 133) until it is back.
 * <p>
 * Firmware: MCU image bytes written to f201 go to {@link PenFirmware#mcuData} (its replies on
 * f101), and a write there that no MCU transfer takes is acknowledged with GATT_FAILURE; in OTA
 * mode a second connection is the OTA link ({@link BlePenOta}). A pen of a Bluetooth-only type
 * ({@link #BLUETOOTH_ONLY}: no MCU stage, no OTA request) takes a second connection as its OTA link
 * at any time, and a new transfer starts there.
 */
public class BlePen {
    private static final UUID CCCD = uuid("2902");
    private static final UUID COMMAND_NOTIFY = uuid("f101");
    private static final UUID COMMAND_WRITE = uuid("f102");
    private static final UUID STROKE_NOTIFY = uuid("fff1");
    private static final UUID OFFLINE_NOTIFY = uuid("f202");
    private static final UUID OFFLINE_WRITE = uuid("f201");
    /** The pen types whose Bluetooth image the SDK sends straight over an OTA link. */
    private static final Set<Integer> BLUETOOTH_ONLY = Set.of(0, 1, 3, 18, 23, 24);

    public final Pen pen;
    public volatile int packetInterval = 5;
    /** Connection requests the pen has seen. */
    public volatile int connectRequests;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pen-air");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, BluetoothGattCharacteristic> notifying = new ConcurrentHashMap<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean linked;
    private volatile boolean inRange = true;
    private boolean pumping;
    private final ArrayDeque<Runnable> held = new ArrayDeque<>();
    private boolean holding;
    /** The frames written to the command characteristic, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    public BlePen(Pen pen) {
        this.pen = pen;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(pen.mac);
        shadowOf(device).setName(pen.name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] name = pen.name.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x00, (byte) 0xF1,
                (byte) (name.length + 1), 0x09}, 9 + name.length);
        System.arraycopy(name, 0, record, 9, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -52, 0));
    }

    /**
     * While held, the link keeps each write's callback (and the pen's answer) back until
     * releaseAck(); unholding releases them all.
     */
    public void holdAcks(boolean hold) {
        synchronized (held) {
            holding = hold;
            while (!hold && !held.isEmpty()) air.execute(held.poll());
        }
    }

    public void releaseAck() {
        synchronized (held) {
            Runnable ack = held.poll();
            if (ack != null) air.execute(ack);
        }
    }

    public boolean isLinked() {
        return linked;
    }

    /** The pen writes these records: live on the stroke channel while linked, else stored. */
    public void write(List<byte[]> records) {
        air.execute(() -> {
            if (!linked || !subscribed.contains(STROKE_NOTIFY)) {
                pen.store(records);
                return;
            }
            for (int i = 0; i < records.size(); i += Pen.PACKET_RECORDS) {
                List<byte[]> part = records.subList(i, Math.min(records.size(), i + Pen.PACKET_RECORDS));
                byte[] packet = new byte[part.size() * 10];
                for (int j = 0; j < part.size(); j++) System.arraycopy(part.get(j), 0, packet, j * 10, 10);
                send(STROKE_NOTIFY, packet);
            }
        });
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && linked) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void accept(BluetoothGatt g) {
        if (linked && BLUETOOTH_ONLY.contains(pen.penType)) pen.firmware.openOta();
        if (linked && pen.firmware.isOtaMode()) {
            new BlePenOta(g, pen.firmware, air, pen.mac);
            return;
        }
        connectRequests++;
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        shadow.addDiscoverableService(service("f100", "f101", "f102", shadow));
        shadow.addDiscoverableService(service("fff0", "fff1", "fff2", shadow));
        shadow.addDiscoverableService(service("f200", "f202", "f201", shadow));
        air.execute(() -> {
            if (inRange) {
                shadow.notifyConnection(pen.mac);
            } else {
                app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private BluetoothGattService service(String uuid, String notify, String write, ShadowBluetoothGatt shadow) {
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(uuid(notify),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(n);
        notifying.put(n.getUuid(), n);
        return service;
    }

    /** On the air thread only. */
    private void send(UUID characteristic, byte[] value) {
        if (linked && subscribed.contains(characteristic)) {
            app.onCharacteristicChanged(gatt, notifying.get(characteristic), value);
        }
    }

    /** Sends the next offline packet and schedules the one after, or the end status when done. */
    private void pump() {
        byte[] packet = pen.nextOfflinePacket();
        pumping = packet != null;
        if (pumping) {
            send(OFFLINE_NOTIFY, packet);
            air.schedule(this::pump, packetInterval, TimeUnit.MILLISECONDS);
        } else {
            byte[] end = pen.endOfTransfer();
            if (end != null) send(COMMAND_NOTIFY, end);
        }
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Set as the GATT's callback in place of the app's: the shadow calls it at once, and it hands
     * each event on to the app's callback on the air thread.
     */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (!up && !linked && status == BluetoothGatt.GATT_SUCCESS) {
                return; // disconnecting a link that is already down reports nothing
            }
            linked = up;
            if (!up) subscribed.clear();
            air.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean enable = CCCD.equals(d.getUuid())
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            air.execute(() -> {
                if (enable) subscribed.add(d.getCharacteristic().getUuid());
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = shadowOf(g).getLatestWrittenBytes();
            List<byte[]> replies = List.of();
            if (COMMAND_WRITE.equals(c.getUuid())) {
                written.add(frame);
                replies = pen.answer(frame);
            } else if (OFFLINE_WRITE.equals(c.getUuid())) {
                replies = pen.firmware.mcuData(frame);
            }
            int taken = replies == null ? BluetoothGatt.GATT_FAILURE : status;
            List<byte[]> answer = replies == null ? List.of() : replies;
            Runnable ack = () -> {
                app.onCharacteristicWrite(g, c, taken);
                for (byte[] reply : answer) send(COMMAND_NOTIFY, reply);
                if (!pumping) pump();
            };
            synchronized (held) {
                if (holding) held.add(ack); else air.execute(ack);
            }
        }
    }
}
