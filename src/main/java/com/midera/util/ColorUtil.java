package com.midera.util;

public class ColorUtil {

    /**
     * Colour int to "#AARRGGBB", as Color.parseColor reads it.
     */
    public static String int2Hex(int color) {
        // %08X keeps alpha and leading zeros, so 0xFF becomes "#000000FF".
        return String.format("#%08X", 0xFFFFFFFF & color);
    }
}
