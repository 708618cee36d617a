package com.midera.tqlpencomm.util;

import com.midera.tqlpencomm.Constants;

/**
 * Byte and hex helpers for dot logs, pen replies and firmware headers. Multi-byte integers are
 * big-endian (high byte first), as the firmware packets are sent.
 */
public class BLEByteUtil {
    /**
     * 16-bit form of the pen's command service UUID (0000f100-...): 0xF100.
     */
    private static final int PEN_SERVICE_UUID16 =
            (int) (Constants.COMMAND_SERVICE_UUID.getMostSignificantBits() >>> 32) & 0xFFFF;

    /**
     * Two upper-case hex digits per byte joined by single spaces, e.g. "FE 01 0A" (no trailing
     * space). Dot logs are written in this form and readTestData parses them back.
     */
    public static String bytesToHexString(byte[] src) {
        // null gives "", so log lines never fail on a missing packet.
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Read as unsigned 0..255 so each byte is exactly two digits. For example, byte -2
            // prints as FE.
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Contiguous upper-case hex digits, e.g. "FE010A", for Long.parseLong(…, 16).
     */
    public static String bytesToHexString2(byte[] src) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String Bytes2HexString(byte[] b) {
        return bytesToHexString2(b);
    }

    /**
     * The first length bytes as "AA:BB:CC:DD:EE:FF", the form of BluetoothDevice.getAddress().
     */
    public static String MacBytesToHexString(byte[] mac, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of length and mac.length; no colon follows the last byte.
        for (int i = 0; i < length && i < mac.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Four bytes, high byte first.
     */
    public static int bytesToInt(byte[] src) {
        // Needs at least 4 bytes. For example, 00 00 01 02 gives 258, and a first byte of 0x80 or
        // more gives a negative int.
        return ((src[0] & 0xFF) << 24) | ((src[1] & 0xFF) << 16) | ((src[2] & 0xFF) << 8) | (src[3] & 0xFF);
    }

    /**
     * Sum of all bytes read as unsigned values.
     */
    public static int calCheckSum2(byte[] data) {
        // The sum is not cut to a byte. For example, FF 01 gives 256.
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum;
    }

    /**
     * Exactly four bytes, high byte first.
     */
    public static byte[] intToBytes2(int value) {
        // The inverse of bytesToInt. For example, 258 gives 00 00 01 02.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The record as hex text; "" when there is nothing to decode (null or empty record).
     */
    public static String getOriginText(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return bytesToHexString(data);
    }

    /**
     * Tells the pen's advertisement apart: the scan record (AD structures of [length][type][data])
     * must hold a 16-bit service UUID list, complete (type 0x03) or incomplete (type 0x02), that
     * contains the pen's command service 0xF100, i.e. the little-endian bytes 0x00 0xF1. For
     * example 03 03 00 F1 matches.
     */
    public static boolean isToneSmartPen(byte[] scanRecord) {
        if (scanRecord == null) {
            return false;
        }
        int i = 0;
        // Each structure needs at least its length and type bytes.
        while (i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            // A zero length marks the padding after the last structure.
            if (len == 0) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            // end is the structure's last byte index, clamped to the record, so an overlong length
            // never reads past the array. For example, i = 0 and len = 3 give end = 3.
            int end = Math.min(i + len, scanRecord.length - 1);
            if (type == 0x02 || type == 0x03) {
                // UUIDs are read in whole pairs up to end; a lone trailing byte is skipped.
                for (int j = i + 2; j + 1 <= end; j += 2) {
                    if (((scanRecord[j] & 0xFF) | ((scanRecord[j + 1] & 0xFF) << 8)) == PEN_SERVICE_UUID16) {
                        return true;
                    }
                }
            }
            // len counts the type and data bytes but not the length byte itself.
            i += len + 1;
        }
        return false;
    }
}
