package com.midera.stubs.pen;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the smart pen's firmware side, a device these machines lack: its boot version,
 * the MCU and Bluetooth images it holds and the upgrade transfers that replace them, apart from
 * any transport (Pen hands it the command frames, BlePen the offline-channel writes, BlePenOta
 * the OTA link's writes).
 * <p>
 * Its boot version is not "40.8", so the SDK takes the newer MCU path: the start frame
 * [0x00, 0x08, 0x03, 0x00, 0x07, image length (4 bytes, high first), Bluetooth image follows,
 * CRC16/XMODEM of the image (low byte first)] is answered [0x00, 0x08, 0x03, 0x00, 0x01, status];
 * the image then comes in raw chunks on the offline channel. After every {@link #BLOCK_PACKETS}
 * chunks the pen answers [.. 0x03, 0x02, 0x01, 0] (go on); once the length is in, or a chunk
 * overruns it, it checks the CRC and answers [.. 0x03, 0x01, 0x01, status] (0 kept, 1 refused).
 * <p>
 * Bluetooth image: the OTA request (0xF4) is answered 0xF5 0 and opens OTA mode (a Bluetooth-only
 * pen opens it when the OTA link connects, see BlePen); the OTA link
 * then writes [index low, index high, 1..16 bytes] chunks in order and [0xFF, 0xFF] at the end.
 * A chunk out of order or out of shape is refused; the end marker keeps the image and closes OTA
 * mode.
 */
public class PenFirmware {
    public static final int BLOCK_PACKETS = 40;

    public int bootMajor = 41;
    public int bootMinor = 2;
    public int testTail = 3;
    public byte[] mcuImage = {};
    public byte[] btImage = {};
    private ByteArrayOutputStream mcuIn;
    private int mcuLength;
    private int mcuCrc;
    private int mcuPackets;
    private ByteArrayOutputStream btIn;
    private int btNext;

    public synchronized boolean isOtaMode() {
        return btIn != null;
    }

    /** Opens OTA mode: a new Bluetooth image transfer starts at chunk 0. */
    public synchronized void openOta() {
        btIn = new ByteArrayOutputStream();
        btNext = 0;
    }

    /** The replies to a command frame of the firmware side, or null when the frame is not one. */
    public synchronized List<byte[]> answer(byte[] f) {
        int op = f[0] & 0xFF;
        List<byte[]> out = new ArrayList<>();
        if (op == 0x49 && f[1] == 0) {
            out.add(new byte[]{0x4A, 4, 0, (byte) testTail, (byte) bootMajor, (byte) bootMinor});
        } else if (op == 0xF4) {
            openOta();
            out.add(new byte[]{(byte) 0xF5, 1, 0});
        } else if (op == 0 && f[2] == 0x03 && f[3] == 0x00) {
            mcuLength = (f[5] & 0xFF) << 24 | (f[6] & 0xFF) << 16 | (f[7] & 0xFF) << 8 | (f[8] & 0xFF);
            mcuCrc = (f[10] & 0xFF) | (f[11] & 0xFF) << 8;
            mcuPackets = 0;
            mcuIn = mcuLength > 0 ? new ByteArrayOutputStream() : null;
            out.add(mcu(0x00, mcuIn != null ? 0 : 1));
        } else if (op == 0 && f[2] == 0x03) {
            out.add(mcu(f[3], 0));
        } else {
            return null;
        }
        return out;
    }

    /** The replies to MCU image bytes written on the offline channel, or null when no MCU transfer takes them. */
    public synchronized List<byte[]> mcuData(byte[] chunk) {
        if (mcuIn == null) return null;
        List<byte[]> out = new ArrayList<>();
        mcuIn.write(chunk, 0, chunk.length);
        mcuPackets++;
        if (mcuIn.size() >= mcuLength) {
            byte[] image = mcuIn.toByteArray();
            boolean ok = image.length == mcuLength && crc16(image) == mcuCrc;
            if (ok) mcuImage = image;
            mcuIn = null;
            out.add(mcu(0x01, ok ? 0 : 1));
        } else if (mcuPackets % BLOCK_PACKETS == 0) {
            out.add(mcu(0x02, 0));
        }
        return out;
    }

    /** Whether the pen acknowledges this write on the OTA link. */
    public synchronized boolean otaData(byte[] w) {
        if (btIn == null) return false;
        if (w.length == 2 && (w[0] & w[1]) == (byte) 0xFF) {
            btImage = btIn.toByteArray();
            btIn = null;
            return true;
        }
        if (w.length < 3 || w.length > 18 || ((w[0] & 0xFF) | (w[1] & 0xFF) << 8) != btNext) return false;
        btIn.write(w, 2, w.length - 2);
        btNext++;
        return true;
    }

    private static byte[] mcu(int sub, int status) {
        return new byte[]{0, 0x08, 0x03, (byte) sub, 1, (byte) status};
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0. */
    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
