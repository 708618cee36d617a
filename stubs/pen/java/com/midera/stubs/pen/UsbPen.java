package com.midera.stubs.pen;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the smart pen plugged in by USB cable, a device these machines lack, on
 * Robolectric's USB shadows. Constructing it plugs in a device with the pen's ids (vendor 3141,
 * product 28825) whose interface 0 has an interrupt IN endpoint and, unless it is the HID layout,
 * an interrupt OUT endpoint ({@code packetSize} bytes each); the app has no permission for it yet.
 * <p>
 * It answers from the same {@link Pen} state as over Bluetooth: each command frame it receives
 * (HID layout: an output report, i.e. a class control transfer 0x21 / SET_REPORT 0x09; else bulk
 * on the OUT endpoint, read from the shadow's outgoing data stream) goes to {@link Pen#answer},
 * and the replies come back as packets [0xD0, length, frame...] on the IN endpoint. Live strokes
 * ({@link #write}) go as [0xD1, length, records...] while an app holds the interface, else they
 * are stored; a running offline transfer sends [0xD2, length, records...] every
 * {@link #packetInterval} ms, then its end status in a 0xD0 packet.
 * <p>
 * Robolectric's shadows leave out what UsbController needs for the rest: ShadowUsbManager does not
 * implement requestPermission, controlTransfer drops its data, a bulk read writes the buffer into the outgoing stream,
 * and writeIncomingData needs a queued UsbRequest, which UsbController does not use. Two shadows,
 * registered by tests with {@code @Config(shadows = {UsbPen.Permission.class, UsbPen.Cable.class})},
 * supply them: Permission plays the user who allows the app's request (grants it and sends the
 * request's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as the system does);
 * Cable hands output reports to the pen and makes a bulk read of the IN endpoint wait (up to its
 * timeout) for the pen's next packet. {@link #unplug} removes the device and broadcasts
 * ACTION_USB_DEVICE_DETACHED.
 */
public class UsbPen {
    public static final int VENDOR_ID = 3141;
    public static final int PRODUCT_ID = 28825;
    private static volatile UsbPen plugged;

    public final Pen pen;
    public final UsbDevice device;
    public volatile int packetInterval = 5;
    /** The command frames the pen has received, in order (heartbeats too). */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService wire = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pen-usb");
        t.setDaemon(true);
        return t;
    });
    private volatile Cable holder;
    private boolean pumping;

    public UsbPen(Pen pen, boolean hid, int packetSize) {
        this.pen = pen;
        UsbInterface usbInterface = new UsbInterface(0, 0, "pen", UsbConstants.USB_CLASS_HID, 0, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1);
        usbInterface.setEndpoints(hid ? new Parcelable[]{in}
                : new Parcelable[]{in, new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "pen", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return pen.mac;
            }
        };
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "pen", pen.name,
                "1.00", new UsbConfiguration[]{configuration}, pen.mac, false, false, false, false, false).build(serial);
        plugged = this;
        Shadow.<ShadowUsbManager>extract(manager()).addOrUpdateUsbDevice(device, false);
    }

    public void unplug() {
        holder = null;
        Shadow.<ShadowUsbManager>extract(manager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The pen writes these records: live while an app holds its interface, else stored. */
    public void write(List<byte[]> records) {
        wire.execute(() -> {
            if (holder == null) {
                pen.store(records);
                return;
            }
            for (int i = 0; i < records.size(); i += Pen.PACKET_RECORDS) {
                List<byte[]> part = records.subList(i, Math.min(records.size(), i + Pen.PACKET_RECORDS));
                byte[] data = new byte[part.size() * 10];
                for (int j = 0; j < part.size(); j++) System.arraycopy(part.get(j), 0, data, j * 10, 10);
                packets.add(packet(0xD1, data));
            }
        });
    }

    /** The pen sends this packet on its IN endpoint as it is. */
    public void send(byte[] packet) {
        packets.add(packet);
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static byte[] packet(int channel, byte[] data) {
        byte[] p = new byte[data.length + 2];
        p[0] = (byte) channel;
        p[1] = (byte) data.length;
        System.arraycopy(data, 0, p, 2, data.length);
        return p;
    }

    private void receive(byte[] frame) {
        written.add(frame);
        for (byte[] reply : pen.answer(frame)) packets.add(packet(0xD0, reply));
        wire.execute(() -> {
            if (!pumping) pump();
        });
    }

    /** On the wire thread: the next offline packet, then the one after, or the end status when done. */
    private void pump() {
        byte[] data = pen.nextOfflinePacket();
        pumping = data != null;
        if (pumping) {
            packets.add(packet(0xD2, data));
            wire.schedule(this::pump, packetInterval, TimeUnit.MILLISECONDS);
        } else {
            byte[] end = pen.endOfTransfer();
            if (end != null) packets.add(packet(0xD0, end));
        }
    }

    /** The next packet into buffer, or -1 when none comes within timeout ms (0: no limit). */
    private int read(byte[] buffer, int length, int timeout) {
        try {
            byte[] p = timeout == 0 ? packets.take() : packets.poll(timeout, TimeUnit.MILLISECONDS);
            if (p == null) return -1;
            int n = Math.min(length, p.length);
            System.arraycopy(p, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Reads the frames the app writes to the OUT endpoint, [opcode, length, payload...] or
     * [0x00, 0x08, command, sub-command, length, payload...], while this connection holds the pen.
     */
    private void listen(Cable cable, InputStream in) {
        while (holder == cable) {
            try {
                byte[] f = in.readNBytes(2);
                if (f.length < 2) return;
                if (f[0] == 0) f = concat(f, in.readNBytes(3));
                receive(concat(f, in.readNBytes(f[f.length - 1] & 0xFF)));
            } catch (IOException e) {
                // the pipe reports a writer thread that has ended ("write end dead") until the next write
                try {
                    Thread.sleep(10);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Plays the user who allows the app's request for the plugged-in pen. */
    @Implements(UsbManager.class)
    public static class Permission extends ShadowUsbManager {
        /**
         * This grants and answers at once, and only for the device this stub plugged in; Android
         * instead asks the user in a dialog (unless permission is already held) and sends the
         * PendingIntent once the user chooses.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            UsbPen pen = plugged;
            boolean granted = pen != null && pen.device.equals(device);
            if (granted) grantPermission(device);
            Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's connection to the plugged-in pen. */
    @Implements(UsbDeviceConnection.class)
    public static class Cable extends ShadowUsbDeviceConnection {
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbPen pen = plugged;
            if (pen == null || !super.claimInterface(intf, force)) return false;
            pen.packets.clear();
            pen.holder = this;
            if (intf.getEndpointCount() > 1) { // the layout with an OUT endpoint
                InputStream out = getOutgoingDataStream();
                Thread listener = new Thread(() -> pen.listen(this, out), "pen-usb-out");
                listener.setDaemon(true);
                listener.start();
            }
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            UsbPen pen = plugged;
            if (pen != null && pen.holder == this) pen.holder = null;
            return super.releaseInterface(intf);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbPen pen = plugged;
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            return pen == null || pen.holder != this ? -1 : pen.read(buffer, length, timeout);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            UsbPen pen = plugged;
            if (pen == null || pen.holder != this) return -1;
            if (requestType == 0x21 && request == 0x09) pen.receive(Arrays.copyOf(buffer, length));
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }
}
