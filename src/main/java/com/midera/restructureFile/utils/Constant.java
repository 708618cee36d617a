/*
 * Shared int codes for three icon styles and three back-icon styles, plus the string key "paths".
 */
package com.midera.restructureFile.utils;

public class Constant {

    public static final int ICON_STYLE_YELLOW = 0, ICON_STYLE_BLUE = 1, ICON_STYLE_GREEN = 2;

    public static final int BACKICON_STYLEONE = 0, BACKICON_STYLETWO = 1, BACKICON_STYLETHREE = 2;
    public static String RESULT_INFO = "paths";
}
