/*
 * Keeps process-wide pen settings as public static mutable fields and turns pen type codes into
 * geometry, pressure scaling and model names. setPenDisTanceAndAngle records the type in mPenType
 * and sets PENLEN_DISTANCE and ANGLEOFFSET for it; outputForce rescales a raw pressure reading per
 * type; getPenTypeString names a type code. No field is final, so any class can overwrite the
 * shared values.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.Constants;

public class PenUtils {

    // 笔尖到笔中心距离
    public static double PENLEN_DISTANCE = 2.9431;//笔形状造成偏差的长度（英寸）
    public static int ANGLEOFFSET = 180;//angle offset

    //x,y维度
    public static double PENLEN_DISTANCEX = 0.0;//笔形状造成x偏差的长度（英寸）
    public static double PENLEN_DISTANCEY = 0.0;
    public static boolean is8ClockAlgorithm = true;//新算法角度补偿
    public static boolean is5ClockAlgorithm = true;//新算法角度补偿
    public static boolean isMcuUpgrade = false;//仅供 MCU 升级时使用 是否在 mcu 升级中
    public static boolean isNewMcuUpgrade = false;//仅供 MCU 升级时使用 mcu 升级中

    public static boolean isReqOfflineData = false;//是否在请求离线数据

    // 打点精度
    public static double XDIST_PERUNIT = Constants.getXdistPerunit();
    /**
     * Both precision values are copied from Constants once, when PenUtils is first initialized;
     * afterwards they change only if something assigns them directly.
     */
    public static double YDIST_PERUNIT = Constants.getYdistPerunit();

    /**
     * Starts at 16, yet PENLEN_DISTANCE and ANGLEOFFSET start at the default-case values 2.9431
     * and 180 rather than type 16's 2.55, until setPenDisTanceAndAngle is called.
     */
    public static int mPenType = 16;
    public static int mPenSensitivity = 2;

    public static boolean is130GetPenAllStatus = false;//是否点击的130的在线获取离线数据信息

    public static int penDotType = -1;

    /**
     * @descrip set the length and angle offset of the pen type
     * @param type
     * @return void
     */
    public static void setPenDisTanceAndAngle(int type) {
        // The type is stored before the switch, so mPenType takes any code, including ones that
        // fall to the default case.
        mPenType = type;
        // Codes sharing geometry fall through together; for example type 9 lands in the 8–11 group
        // and gets 2.8 and 180, while 5, 6, 7 and unlisted codes take the default 2.9431 and 180.
        // Only types 0 and 3 use an offset of 17.
        switch (type) {
            case 0://TQL-101
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 1://TQL-111
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 2://TQL-112
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 3://TQL-101A
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 4://TQL-Q01
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 8://130-T41A
            case 9://130-T31A
            case 10://130-T41
            case 11://130-T31
                PENLEN_DISTANCE = 2.8;
                ANGLEOFFSET = 180;// 6 o'clock
                break;
            case 16://YX-201
            case 23://D1-301
                PENLEN_DISTANCE = 2.55;
                ANGLEOFFSET = 180;// 6 o'clock
                break;
            case 22://V8
            case 24://V8L
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 180;// 6 o'clock
                break;
            default:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;// 6 o'clock
                break;
        }
    }

    /**
     * change app's pressure-multi
     *
     * @param penType
     * @param Pressure
     * @return
     */
    public static int outputForce(int penType, int Pressure) {
        // Types 0 and 1 scale the reading up with a cap of 1023, types 3 and 4 scale it down, and
        // every other type returns the input unchanged.
        switch (penType) {
            case 0://TQL-101

                // 255 × 4 = 1020 is the largest product kept, so any reading above 255 is clamped
                // to 1023; for example 100 becomes 400 and 300 becomes 1023.
                if (Pressure <= 255) {
                    Pressure *= 4;
                } else {
                    Pressure = 1023;
                }
                break;
            case 1://TQL-111

                // 511 × 2 = 1022, so readings up to 511 double and anything larger becomes 1023.
                if (Pressure <= 511) {
                    Pressure *= 2;
                } else {
                    Pressure = 1023;
                }
                break;
            case 3://TQL-101A

                // Zero stays zero, but a nonzero reading never rounds down to zero: 1 / 2 = 0 is
                // lifted to 1, while 9 becomes 4.
                if (Pressure != 0) {
                    Pressure /= 2;
                    if (Pressure == 0) {
                        Pressure = 1;
                    }
                }
                break;
            case 4:

                // Integer division by 4 floors, so readings 1 to 3 would become 0 and are raised
                // to 1; 400 becomes 100.
                if (Pressure != 0) {
                    Pressure /= 4;
                    if (Pressure == 0) {
                        Pressure = 1;
                    }
                }

                break;
            default:

                break;
        }
        return Pressure;

    }

    /**
     * Returns "Unknown" for any code not listed, such as 12–15 or 17–21; 5, 6 and 7 have names
     * here even though setPenDisTanceAndAngle gives them the default geometry.
     */
    public static String getPenTypeString(int i) {
        String strRet = "Unknown";
        switch (i) {
            case 0:
                strRet = "TQL-101";
                break;

            case 1:
                strRet = "TQL-111";
                break;

            case 2:
                strRet = "TQL-112";
                break;

            case 3:
                strRet = "TQL-101A";
                break;

            case 4:
                strRet = "TQL-Q01";
                break;

            case 5:
                strRet = "PE14-M01";
                break;

            case 6:
                strRet = "WB-101";
                break;

            case 7:
                strRet = "PT14-WF101";
                break;

            case 16:
                strRet = "YX-201";
                break;
            case 8:
                strRet = "130-T41A";
                break;
            case 9:
                strRet = "130-T31A";
                break;
            case 10:
                strRet = "130-T41";
                break;
            case 11:
                strRet = "130-T31";
                break;

            case 22:
                strRet = "V8";
                break;

            case 23:
                strRet = "D1-301";
                break;

            case 24:
                strRet = "V8L";
                break;
            default:

                break;
        }
        return strRet;
    }
}
