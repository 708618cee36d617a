/*
 * Converts strings to and from byte fields using the platform default charset, and tests strings
 * for blank content.
 */
package com.midera.tqlpencomm.firmware.controller;

import java.nio.charset.Charset;

public final class Strings {

    private Strings() {

    }

    /**
     * With length > 0 the result is always exactly length bytes: a shorter encoding is zero-padded
     * and a longer one is cut, so "ab" with length 4 gives a, b, 0, 0.
     */
    public static byte[] stringToBytes(String s, int length) {
        if (length <= 0)
            return s.getBytes(Charset.defaultCharset());

        byte[] data = new byte[length];
        byte[] bytes = s.getBytes(Charset.defaultCharset());
        if(bytes.length <= length) {
            System.arraycopy(bytes, 0, data, 0, bytes.length);
        }else {
            System.arraycopy(bytes, 0, data, 0, length);
        }

        return data;
    }

    public static byte[] stringToBytes(String s) {
        return stringToBytes(s, 0);
    }

    /**
     * Returns null for null or empty input; trim also removes the zero padding added by
     * stringToBytes.
     */
    public static String bytesToString(byte[] data) {
        if (data == null || data.length <= 0)
            return null;

        String str = new String(data, Charset.defaultCharset());
        return str.trim();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
