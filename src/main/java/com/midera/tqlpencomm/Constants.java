/*
 * Collects the fixed values for talking to a family of smart pens: per-model geometry numbers,
 * Bluetooth LE service and characteristic UUIDs, one-byte command and notification codes,
 * advertised model names and numeric model codes. Besides constants it keeps two mutable static
 * flags, one of which drives the two per-unit distance getters at the end. Callers read these
 * fields directly, so any state here is shared by the whole process.
 */
package com.midera.tqlpencomm;

import java.util.UUID;

/**
 * Static final primitives and Strings here are compile-time constants that Java copies into
 * calling classes, so changing one means recompiling its callers; the UUID fields are built at
 * class load instead.
 */
public class Constants {

    /**-----------------------TQL-T101 constants-----------------------*/
    public static final double PENLEN_DISTANCE_101 = 3.3641;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_101 = 17;//Y->X

    /**-----------------------TQL-T101A constants-----------------------*/
    public static final double PENLEN_DISTANCE_101A = 3.3641;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_101A = 17;//Y->X

    /**-----------------------TQL-111 constants-----------------------*/
    public static final double PENLEN_DISTANCE_111 = 2.9431;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_111 = 180;//Y->X

    /**-----------------------TQL-112 constants-----------------------*/
    public static final double PENLEN_DISTANCE_112 = 2.9431;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_112 = 180;//Y->X

    /**-----------------------YX-201 constants-----------------------*/
    public static final double PENLEN_DISTANCE_201 = 2.55;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_201 = 180;//Y->X

    /**-----------------------PE-14(M4) constants-----------------------*/
    public static final double PENLEN_DISTANCE_M4 = 2.5;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_M4 = 180;//Y->X

    /**-----------------------PT-14(T101) constants-----------------------*/
    public static final double PENLEN_DISTANCE_PT14_T101 = 2.8;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_PT14_T101 = 180;//Y->X

    /**-----------------------V8 constants-----------------------*/
    public static final double PENLEN_DISTANCE_V8 = 3.3641;//笔尖离笔尖传感器距离
    public static final int ANGLEOFFSET_V8 = 180;//Y->X

    /**
     * All UUIDs are 16-bit short IDs set into the standard Bluetooth base UUID; 0x2902 is the
     * Client Characteristic Configuration Descriptor, which must be written on a notify
     * characteristic before the device sends notifications on it.
     */
    public static final UUID DESCRIPTOR_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The stroke, command and offline services each pair one write characteristic with one notify
     * characteristic.
     */
    public static final UUID STROKE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID STROKE_WRITE_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID STROKE_NOTIFY_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_SERVICE_UUID = UUID.fromString("0000f100-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_WRITE_CHAR_UUID = UUID.fromString("0000f102-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_NOTIFY_CHAR_UUID = UUID.fromString("0000f101-0000-1000-8000-00805f9b34fb");
    public static final UUID OFFLINE_SERVICE_UUID = UUID.fromString("0000f200-0000-1000-8000-00805f9b34fb");
    public static final UUID OFFLINE_WRITE_CHAR_UUID = UUID.fromString("0000f201-0000-1000-8000-00805f9b34fb");
    public static final UUID OFFLINE_NOTIFY_CHAR_UUID = UUID.fromString("0000f202-0000-1000-8000-00805f9b34fb");


    /**
     * Kept as plain decimal ints.
     */
    public static final int VENDOR_ID = 3141;
    public static final int PRODUCT_ID = 28825;

    /**
     * Text copies of the UUIDs above; nothing ties the two sets together, so changing one service
     * ID means editing both.
     */
    public static final String STR_STROKE_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String STR_STROKE_WRITE_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String STR_STROKE_NOTIFY_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String STR_COMMAND_SERVICE_UUID = "0000f100-0000-1000-8000-00805f9b34fb";
    public static final String STR_COMMAND_WRITE_CHAR_UUID = "0000f102-0000-1000-8000-00805f9b34fb";
    public static final String STR_COMMAND_NOTIFY_CHAR_UUID = "0000f101-0000-1000-8000-00805f9b34fb";
    public static final String STR_OFFLINE_SERVICE_UUID = "0000f200-0000-1000-8000-00805f9b34fb";
    public static final String STR_OFFLINE_WRITE_CHAR_UUID = "0000f201-0000-1000-8000-00805f9b34fb";
    public static final String STR_OFFLINE_NOTIFY_CHAR_UUID = "0000f202-0000-1000-8000-00805f9b34fb";

    public static final String STR_DESCRIPTOR_CCCD = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Codes above 0x7F need the cast because Java bytes are signed: 0xA0 is 160, stored as 160 -
     * 256 = -96. Compare them with a raw received byte, not with a value masked by & 0xFF, or they
     * never match. Many settings follow read = base, notify = base+1, write = base+2, write status
     * = base+3, as A0, A1, A2, A3 here.
     */
    public static final byte CMD_READ_NAME = (byte) 0xA0;
    public static final byte CMD_WRITE_NAME = (byte) 0xA2;
    public static final byte NOTIFY_NAME = (byte) 0xA1;
    public static final byte NOTIFY_NAME_STATUS = (byte) 0xA3;
    /**
     * Time follows the same pattern from 0xAA: read AA, value AB, write AC, status AD.
     */
    public static final byte CMD_READ_TIME = (byte) 0xAA;
    public static final byte CMD_WRITE_TIME = (byte) 0xAC;
    public static final byte NOTIFY_TIME = (byte) 0xAB;
    public static final byte NOTIFY_TIME_STATUS = (byte) 0xAD;
    public static final byte CMD_READ_USEDMEM = (byte) 0xB6;
    public static final byte NOTIFY_USEDMEM = (byte) 0xB7;
    public static final byte CMD_WRITE_AUTOONMODE = (byte) 0xBA;
    public static final byte CMD_READ_AUTOONMODE = (byte) 0xB8;
    public static final byte NOTIFY_AUTOONMODE = (byte) 0xB9;
    public static final byte NOTIFY_AUTOONMODE_STATUS = (byte) 0xBB;
    public static final byte CMD_WRITE_AUTOOFFTIME = (byte) 0xB2;
    public static final byte CMD_READ_AUTOOFFTIME = (byte) 0xB0;
    public static final byte NOTIFY_AUTOOFFTIME = (byte) 0xB1;
    public static final byte NOTIFY_AUTOOFFTIME_STATUS = (byte) 0xB3;
    public static final byte CMD_WRITE_FACTORYRESET = (byte) 0xB4;
    public static final byte NOTIFY_FACTORYRESET_STATUS = (byte) 0xB5;
    public static final byte CMD_WRITE_SENSITIVITY = (byte) 0xD2;
    public static final byte CMD_READ_SENSITIVITY = (byte) 0xD0;
    public static final byte NOTIFY_SENSITIVITY = (byte) 0xD1;
    public static final byte NOTIFY_SENSITIVITY_STATUS = (byte) 0xD3;
    public static final byte CMD_WRITE_LED = (byte) 0xD6;
    public static final byte CMD_READ_LED = (byte) 0xD4;
    public static final byte NOTIFY_LED = (byte) 0xD5;
    public static final byte NOTIFY_LED_STATUS = (byte) 0xD7;
    public static final byte CMD_WRITE_BEEP = (byte) 0xBE;
    public static final byte CMD_READ_BEEP = (byte) 0xBC;
    public static final byte NOTIFY_BEEP = (byte) 0xBD;
    public static final byte NOTIFY_BEEP_STATUS = (byte) 0xBF;
    /**
     * Same byte as WRITE_PEN_MAC below, yet the two list different replies, 0x06 here and 0xF7
     * there.
     */
    public static final byte CMD_WRITE_MAC = (byte) 0xF6;
    public static final byte NOTIFY_WRITE_MAC = (byte) 0x06;

    public static final byte CMD_WRITE_OIDFORMAT = (byte) 0xE2;
    public static final byte NOTIFY_WRITE_OIDFORMAT = (byte) 0xE3;
    public static final byte CMD_READ_OIDFORMAT = (byte) 0xE0;
    public static final byte NOTIFY_READ_OIDFORMAT = (byte) 0xE1;
    public static final byte CMD_CUSTOMER_ID = (byte) 0xDC;
    public static final byte NOTIFY_CUSTOMER_ID = (byte) 0xDD;
    public static final byte CMD_WRITE_CUSTOMERID = (byte) 0xDE;
    public static final byte NOTIFY_WRITE_CUSTOMERID = (byte) 0xDF;

    public static final byte CMD_READ_MAC = (byte) 0xA4;
    public static final byte NOTIFY_MAC = (byte) 0xA5;
    public static final byte CMD_READ_FIRMWARE = (byte) 0xA6;
    public static final byte NOTIFY_FIRMWARE = (byte) 0xA7;
    /**
     * Offline transfer codes fill 0xC0 to 0xCD: info C0/C1, upload C2/C3, stop and end status C4
     * and C5, confirm C6/C7, delete C8/C9.
     */
    public static final byte CMD_OFFLINE_INFO = (byte) 0xC0;
    public static final byte NOTIFY_OFFLINE_INFO = (byte) 0xC1;
    public static final byte CMD_OFFLINE_DELET = (byte) 0xC8;
    public static final byte NOTIFY_OFFLINE_DELET_STATUS = (byte) 0xC9;
    public static final byte CMD_OFFLINE_COMFIRM = (byte) 0xC6;
    public static final byte NOTIFY_OFFLINE_CONFIRM_STATUS = (byte) 0xC7;
    public static final byte CMD_WRITE_OFFLINE_RAW_DATA_UPLOAD = (byte) 0xCA;
    /**
     * One command byte serves both pause and continue; the reply byte, CC or CD, tells which took
     * effect.
     */
    public static final byte CMD_WRITE_OFFLINE_PAUSE_OR_CONTINUE = (byte) 0xCB;
    public static final byte NOTIFY_OFFLINE_PAUSE_STATUS = (byte) 0xCC;
    public static final byte NOTIFY_OFFLINE_CONTINUE_STATUS = (byte) 0xCD;
    public static final byte NOTIFY_OFFLINE_STOP_STATUS = (byte) 0xC4;
    public static final byte CMD_WRITE_OFFLINE_UPLOAD = (byte) 0xC2;
    public static final byte NOTIFY_OFFLINE_UPLOAD_STATUS = (byte) 0xC3;
    public static final byte NOTIFY_OFFLINE_END_STATUS = (byte) 0xC5;
    /**
     * Both values sit below 0x80, so they need no cast and stay positive.
     */
    public static final byte NOTIFY_PEN_SHUT_DOWN_STATUS = (byte) 0x45;
    public static final byte NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS = (byte) 0x48;

    //PEN
    public static final byte READ_PEN_YMODEM = (byte) 0xF9;
    public static final byte NOTIFY_READ_PEN_YMODEM = (byte) 0x43;
    /**
     * 0x18 fits the positive byte range, so no cast is needed.
     */
    public static final byte NOTIFY_READ_PEN_YMODEM_FAIL = 0x18;

    public static final byte READ_PEN_OID = (byte) 0xF8;
    public static final byte NOTIFY_READ_PEN_OID = (byte) 0xF9;
    public static final byte WRITE_PEN_MAC = (byte) 0xF6;
    public static final byte NOTIFY_WRITE_PEN_MAC = (byte) 0xF7;
    /**
     * Write E8 is answered by E9, read EA by EB.
     */
    public static final byte READ_PEN_DATATYPE = (byte) 0xEA;
    public static final byte WRITE_PEN_DATATYPE = (byte) 0xE8;
    public static final byte NOTIFY_READ_PEN_DATATYPE = (byte) 0xEB;
    public static final byte NOTIFY_WRITE_PEN_DATATYPE = (byte) 0xE9;
    public static final byte READ_PEN_TYPE = (byte) 0xE4;
    public static final byte NOTIFY_PEN_TYPE = (byte) 0xE5;
    public static final byte READ_PEN_DOTTYPE = (byte) 0xE6;
    public static final byte NOTIFY_PEN_DOTTYPE = (byte) 0xE7;
    public static final byte CMD_WRITE_PEN_HEARTBEAT = (byte) 0x92;

    /**
     * Each setting is answered by the next byte: 0x93 by 0x94, 0x95 by 0x96.
     */
    public static final byte PEN_SET_APP_ERASE_MODE = (byte) 0x93;
    public static final byte SET_PEN_MCU_SETTING = (byte) 0x95;
    public static final byte NOTIFY_SET_PEN_ERASE_MODE = (byte) 0x94;
    public static final byte NOTIFY_SET_PEN_MCU_SETTING = (byte) 0x96;
    /**
     * Here the reply skips a value: 0x27 is answered by 0x29.
     */
    public static final byte SET_PEN_INVALID_CODE = (byte)0x27;//application->pen
    public static final byte NOTIFY_PEN_INVALID_CODE_REPORTING_RANG = (byte) 0x29;//pen->application

    //PEN ENABLE FUNCTION
    public static final byte READ_PENENABLE_LED = (byte) 0xEC;
    public static final byte WRITE_PENENABLE_LED = (byte) 0xEE;
    public static final byte NOTIFY_PENENABLE_LED = (byte) 0xED;
    public static final byte NOTIFY_WRITE_PENENABLE_LED = (byte) 0xEF;
    /**
     * Protected, so reachable only from this package and from subclasses.
     */
    protected static final byte WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFA;
    protected static final byte NOTIFY_WRITE_PENENABLE_BLE_DEBUG = (byte) 0xFB;


    public static final byte WRITE_OTA_PARA = (byte) 0xF4;
    public static final byte NOTIFY_WRITE_OTA_PARA = (byte) 0xF5;
    /**
     * This reply is one below its command, F1 then F0, unlike the base+1 replies around it.
     */
    public static final byte WRITE_CHANGE_APPLED = (byte) 0xF1;
    public static final byte NOTIFY_WRITE_CHANGE_APPLED = (byte) 0xF0;

    public static final byte WRITE_PENPOINT_PARA = (byte) 0xF2;
    public static final byte NOTIFY_WRITE_PENPOINT_PARA = (byte) 0xF3;

    public static final byte CMD_READ_PRESSURE = (byte) 0xD8;
    public static final byte NOTIFY_PRESSURE_VALUE = (byte) 0xD9;
    public static final byte CMD_MCUFIRMWARE = (byte) 0xDA;
    public static final byte NOTIFY_MCUFIRMWARE = (byte) 0xDB;

    /**
     * Both the command 0x49 and the reply 0x4A carry two names each, so a received byte alone
     * cannot tell the USB write from the test-version read.
     */
    public static final byte CMD_READ_MCU_TEST_VERSION = (byte) 0x49;
    public static final byte CMD_WRITE_USB = (byte) 0x49;
    public static final byte NOTIFY_CMD_WRITE_USB = (byte) 0x4A;
    public static final byte NOTIFY_READ_MCU_TEST_VERSION = (byte) 0x4A;
    public static final byte CMD_READ_MCU_UINQUE_CODE = (byte) 0x90;
    public static final byte NOTIFY_READ_MCU_UNIQUE_CODE = (byte) 0x91;

    /**
     * Battery keeps the base+1 reply: A8 then A9.
     */
    public static final byte CMD_READ_BATTERY = (byte) 0xA8;
    public static final byte NOTIFY_BATTERY = (byte) 0xA9;

    public static final byte CMD_WRITE_PEN_SAVE_OFFLINE_DATA = (byte) 0x47;

    /**
     * A zero byte, which is also the default value of an unset byte field or array slot.
     */
    public static final byte NOTIFY_SET_PEN_BUZZER_BUZZES = (byte) 0x00;

    /**
     * Model name strings; several differ only by a suffix, as 130-T41 and 130-T41A, so comparing
     * by prefix would mix them up.
     */
    public static final String NAME_D1301 = "D1-301";
    public static final String NAME_TQ01 = "TQL-Q01";
    public static final String NAME_WB_101 = "WB-101";
    public static final String NAME_T111 = "TQL-111";
    public static final String NAME_T112 = "TQL-112";
    public static final String NAME_T101 = "TQL-101";
    public static final String NAME_T101A = "TQL-101A";
    public static final String NAME_YX201 = "YX-201";
    public static final String NAME_PT14_WF101 = "PT14-WF101";
    public static final String NAME_130_T41A = "130-T41A";
    public static final String NAME_130_T31A = "130-T31A";
    public static final String NAME_130_T41 = "130-T41";
    public static final String NAME_130_T31 = "130-T31";
    public static final String NAME_PE14_M01 = "PE14-M01";
    public static final String NAME_V8 = "V8";
    public static final String NAME_V8L = "V8L";

    /**
     * Model codes are not contiguous: 12 to 15 and 17 to 21 are not assigned here, and YX201 (16)
     * is listed after the 22 to 24 group.
     */
    public static final int PEN_T101 = 0;
    public static final int PEN_T111 = 1;
    public static final int PEN_T112 = 2;
    public static final int PEN_T101A = 3;
    public static final int PEN_TQ01 = 4;
    public static final int PEN_PE14_M01 = 5;
    public static final int PEN_WB_101 = 6;
    public static final int PEN_PT14_WF101 = 7;
    public static final int PEN_130_T41A = 8;//T41A
    public static final int PEN_130_T31A = 9;//T31A
    public static final int PEN_130_T41 = 10;//T41
    public static final int PEN_130_T31 = 11;//T31
    public static final int PEN_V8 = 22;
    public static final int PEN_D1301 = 23;
    public static final int PEN_V8L = 24;
    public static final int PEN_YX201 = 16;

    /**
     * Mutable and static, so one value is seen by every user in the process; it starts at 0.
     */
    public static int isTurtleSpeedWrite = 0;
    /**
     * Read by both getters below, so it switches the X and Y values together.
     */
    public static boolean isLargeXdistPerunit = false;// true selects the larger distance per unit

    /**
     * Instance fields; the static getters below do not read them.
     */
    private double XDIST_PERUNIT;
    private double YDIST_PERUNIT;

    /**
     * Returns 2.031 when the flag is set and 1.524 otherwise, so setting the flag scales the
     * result by about 1.333.
     */
    public static double getXdistPerunit() {
        if (isLargeXdistPerunit) {
            return 2.031;
        }

        return 1.524;
    }

    /**
     * Same flag and same two values as the X getter, so X and Y always come back equal.
     */
    public static double getYdistPerunit(){
        if (isLargeXdistPerunit) {
            return 2.031;
        }

        return 1.524;
    }
}
