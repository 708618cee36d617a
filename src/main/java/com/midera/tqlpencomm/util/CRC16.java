package com.midera.tqlpencomm.util;

/**
 * CRC-16/XMODEM (poly 0x1021, init 0, no reflection, no final xor), the checksum of the YMODEM
 * packets. calcCRC returns two bytes, high byte first, as YMODEM puts them on the wire.
 */
public class CRC16 {

    public byte[] calcCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // The & 0xFF stops sign extension, so bytes of 0x80 and up enter as 0x80..0xFF in the
            // high eight bits.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // This keeps the register at 16 bits. For example, "123456789" gives 0x31C3, returned
            // as {0x31, 0xC3}.
            crc &= 0xFFFF;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
