package com.midera.stubs.pen;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the smart pen, a device these machines lack: its state and its answers, apart from
 * any transport (BlePen carries them over Robolectric's Bluetooth).
 * <p>
 * answer() takes a command frame as the SDK's PenCommand writes it, [opcode, payload length,
 * payload...] (opcode 0: [0x00, 0x08, command, sub-command, length, payload...]), and returns the
 * reply frames in the form PenCommandNotify reads: reads answer from the state, writes change it
 * and answer a status (0 done, 1 refused). Multi-byte values are little-endian. Firmware frames
 * (the MCU test version, MCU and Bluetooth upgrade) go to {@link #firmware}; opcodes it does not
 * know (USB heartbeat) get no answer.
 * <p>
 * Strokes written while no app is linked are kept as 10-byte records ({@link #store}); the count
 * request answers their size in bytes; a transfer (start) hands them out in packets of
 * {@link #PACKET_RECORDS} records through nextOfflinePacket() until it is paused, stopped or done,
 * then endOfTransfer() gives the end status once. They stay stored until deleted.
 */
public class Pen {
    public static final int PACKET_RECORDS = 2;
    private static final int MEMORY = 1 << 20;

    public String name = "Pen-T111";
    public String mac = "D8:0B:CB:60:12:34";
    public int battery = 86;
    public boolean charging;
    public String btFirmware = "BT_V1.3.7";
    /** MCU version reply payload: release flag, 0, major, minor, 0, build, flash type. */
    public byte[] mcuFirmware = {1, 0, 1, 2, 0, 5, 0};
    public int penType = 1;
    public int dotType = 19;
    public int dataType;
    public int autoOffMinutes = 20;
    public boolean autoOn;
    public boolean beep = true;
    public int led = 1;
    public int sensitivity = 2;
    public boolean enableLed = true;
    public int customerId = 1;
    public int customerContent = 7;
    public int pressure20 = 160;
    public int pressure300 = 900;
    /** While set, the pen takes requests but answers none (as when out of reach mid-command). */
    public volatile boolean silent;
    /** Switched by extended frames: lens offset (06 00) and invalid-code reports (06 05). */
    public boolean lensOffset, invalidReport;
    /** The invalid code last written (0x27); its 0x29 answer reports it back. */
    public byte[] invalidCode = new byte[0];
    private long rtc;
    private long rtcSetAt = System.currentTimeMillis();
    private final List<byte[]> offline = new ArrayList<>();
    private int next = -1;
    private boolean paused;
    public final PenFirmware firmware = new PenFirmware();

    public synchronized void store(List<byte[]> records) {
        offline.addAll(records);
    }

    public synchronized int storedRecords() {
        return offline.size();
    }

    /** Whether an offline transfer is under way (paused or not). */
    public synchronized boolean isSending() {
        return next >= 0;
    }

    /** Seconds since 2010-01-01 as the pen's clock reads now. */
    public synchronized long time() {
        return rtc + (System.currentTimeMillis() - rtcSetAt) / 1000;
    }

    public synchronized List<byte[]> answer(byte[] f) {
        List<byte[]> upgrade = firmware.answer(f);
        if (upgrade != null) return upgrade;
        int op = f[0] & 0xFF;
        byte[] p = op == 0 ? new byte[0] : Arrays.copyOfRange(f, 2, 2 + (f[1] & 0xFF));
        List<byte[]> out = new ArrayList<>();
        if (silent) return out;
        if (op == 0 && f[2] == 0x06 && f[3] == 0x00) lensOffset = f[5] != 0;
        if (op == 0 && f[2] == 0x06 && f[3] == 0x05) invalidReport = f[5] != 0;
        switch (op) {
            case 0x00: out.add(new byte[]{0, 0x08, f[2], f[3], 1, 0}); break;
            case 0xA0: out.add(frame(0xA1, name.getBytes(StandardCharsets.UTF_8))); break;
            case 0xA2: name = new String(p, StandardCharsets.UTF_8); out.add(status(0xA3, true)); break;
            case 0xA4: out.add(frame(0xA5, macBytes())); break;
            case 0xA6: out.add(frame(0xA7, btFirmware.getBytes(StandardCharsets.US_ASCII))); break;
            case 0xA8: out.add(frame(0xA9, battery, charging ? 0 : 1)); break;
            case 0xAA: out.add(frame(0xAB, le(time(), 4))); break;
            case 0xAC: rtc = value(p); rtcSetAt = System.currentTimeMillis(); out.add(status(0xAD, true)); break;
            case 0xB0: out.add(frame(0xB1, le(autoOffMinutes, 2))); break;
            case 0xB2: autoOffMinutes = (int) value(p); out.add(status(0xB3, true)); break;
            case 0xB4: reset(); out.add(status(0xB5, true)); break;
            case 0xB6: out.add(frame(0xB7, (int) (offline.size() * 1000L / MEMORY))); break;
            case 0xB8: out.add(frame(0xB9, autoOn ? 1 : 0)); break;
            case 0xBA: autoOn = p[0] != 0; out.add(status(0xBB, true)); break;
            case 0xBC: out.add(frame(0xBD, beep ? 1 : 0)); break;
            case 0xBE: beep = p[0] != 0; out.add(status(0xBF, true)); break;
            case 0xD0: out.add(frame(0xD1, sensitivity)); break;
            case 0xD2: sensitivity = p[0]; out.add(status(0xD3, true)); break;
            case 0xD4: out.add(frame(0xD5, led)); break;
            case 0xD6: led = p[0]; out.add(status(0xD7, true)); break;
            case 0xD8: out.add(frame(0xD9, concat(le(pressure20, 2), le(pressure300, 2)))); break;
            case 0xDA: out.add(frame(0xDB, mcuFirmware)); break;
            case 0xDC: out.add(frame(0xDD, concat(le(customerId, 2), le(customerContent, 2)))); break;
            case 0xDE:
                customerId = (int) value(Arrays.copyOfRange(p, 0, 2));
                customerContent = (int) value(Arrays.copyOfRange(p, 2, 4));
                out.add(status(0xDF, true));
                break;
            case 0xE4: out.add(frame(0xE5, penType)); break;
            case 0xE6: out.add(frame(0xE7, dotType)); break;
            case 0xE8: dotType = p[0]; out.add(status(0xE9, true)); break;
            case 0xEA: out.add(frame(0xEB, dataType)); break;
            case 0xEC: out.add(frame(0xED, enableLed ? 1 : 0)); break;
            case 0xEE: enableLed = p[0] != 0; out.add(status(0xEF, true)); break;
            case 0xF6: mac = macString(p); out.add(status(0xF7, true)); break;
            case 0x27: invalidCode = p; out.add(frame(0x29, concat(new byte[]{0}, p))); break;
            case 0xC0: out.add(frame(0xC1, le(offline.size() * 10L, 4))); break;
            case 0xC2:
                if (p[0] != 0) {
                    next = 0;
                    paused = false;
                    out.add(status(0xC3, true));
                } else {
                    out.add(status(0xC4, next >= 0));
                    next = -1;
                }
                break;
            case 0xC6: out.add(status(0xC7, true)); break;
            case 0xC8: offline.clear(); next = -1; out.add(status(0xC9, true)); break;
            case 0xCB:
                boolean resume = p[0] != 0;
                out.add(status(resume ? 0xCD : 0xCC, next >= 0 && paused == resume));
                if (next >= 0) paused = !resume;
                break;
            default: break;
        }
        return out;
    }

    /** The next packet of the transfer under way, or null when none runs, it is paused or done. */
    public synchronized byte[] nextOfflinePacket() {
        if (next < 0 || paused || next >= offline.size()) return null;
        int n = Math.min(PACKET_RECORDS, offline.size() - next);
        byte[] packet = new byte[n * 10];
        for (int i = 0; i < n; i++) System.arraycopy(offline.get(next + i), 0, packet, i * 10, 10);
        next += n;
        return packet;
    }

    /** Once a running transfer has sent every record: its end status frame; else null. */
    public synchronized byte[] endOfTransfer() {
        if (next < 0 || paused || next < offline.size()) return null;
        next = -1;
        return status(0xC5, true);
    }

    private void reset() {
        Pen fresh = new Pen();
        autoOffMinutes = fresh.autoOffMinutes;
        autoOn = fresh.autoOn;
        beep = fresh.beep;
        led = fresh.led;
        sensitivity = fresh.sensitivity;
        enableLed = fresh.enableLed;
        offline.clear();
        next = -1;
    }

    private byte[] macBytes() {
        String[] parts = mac.split(":");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    private static String macString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    private static byte[] status(int op, boolean ok) {
        return frame(op, ok ? 0 : 1);
    }

    private static byte[] frame(int op, int... payload) {
        byte[] b = new byte[payload.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
        return frame(op, b);
    }

    private static byte[] frame(int op, byte[] payload) {
        return concat(new byte[]{(byte) op, (byte) payload.length}, payload);
    }

    private static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static long value(byte[] p) {
        long v = 0;
        for (int i = p.length - 1; i >= 0; i--) v = (v << 8) | (p[i] & 0xFF);
        return v;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * One straight stroke as the pen's 10-byte records (the layouts of notes/dot-records.py, OID3):
     * a header at (x, y), the pen down, {@code moves} moves one unit right each, then three
     * zero-force records (the up).
     */
    public static List<byte[]> stroke(int x, int y, int moves) {
        List<byte[]> r = new ArrayList<>();
        r.add(bytes(0xFE, 0x01, 0x60, 0x00, (x >> 8) & 0x3F, x, 0, 0, (y >> 6) & 0xFF, (y & 0x3F) << 2));
        r.add(bytes(0xFE, 0x02, 0x00, 0x01, 0x2C, 1, 0x10, 0, 0, 0));
        for (int i = 1; i <= moves + 3; i++) {
            int dx = Math.min(i, moves + 1), force = i <= moves ? 300 : 0;
            r.add(bytes(0xFC, 0x08, 0x64 | (dx >> 6), (dx & 0x3F) << 2, 0x04, 0, 0, force >> 8, force, i + 1));
        }
        return r;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
