/*
 * Decodes fixed-layout pen packets into a point record and a text line, keeping decoding state in
 * fields across calls. getText passes each packet through split, which updates page identifiers
 * and coordinates, then packs them into the first 21 bytes of g_CompressData. getText then reads
 * that record back into counter, page, x, y, force and time values. Packets starting 0xFE carry a
 * base position (type 1) or a pen-down (type 2); packets starting 0xFC carry offsets from that
 * base, so a base packet has to arrive before offsets give real positions. getData exposes the
 * list filled by the last getText call.
 */
package com.midera.tqlpencomm.util;

import java.util.ArrayList;

public class SplitUtil {
    /**
     * gAbsX/gAbsY hold the base from the last 0xFE type-1 packet; gAbsXM/gAbsYM hold the current
     * whole-unit position; gAbsfx/gAbsfy hold fractions in 1/128 units; gPreC* keep the last Pen
     * Move position so a rejected pen-up point can fall back to it.
     */
    private int gPreCX, gPreCY, gPreCfx, gPreCfy, gxSID, gySID, gxOID, gyOID, gOID, gSID, gxBID, gyBID, gyPID, gxPID, gBID, gPID;
    /**
     * Positions as floats (whole part plus fraction/128): gx1/gy1 the point before the latest,
     * gx2/gy2 the latest, gx3/gy3 the final pen-up point.
     */
    private float gx1, gx2, gx3, gy1, gy2, gy3;
    private int gAbsXT, gAbsYT, gAbsXM, gAbsYM, gAbsX, gAbsY, gAbsfx, gAbsfy;
    /**
     * Output record reused on every call; split writes only bytes 0 to 20.
     */
    byte[] g_CompressData = new byte[62];
    private ArrayList<Float> list = new ArrayList<>();
    private Boolean bIsDownFirstPackge = false;
    private Boolean bIsOID3 = false;
    private final String TAG = "splitUtil";
    /**
     * Set by split: true when a new record was packed, and getText returns text only then.
     */
    boolean bIsUp;
    /**
     * gbPenUpGot is set once a stroke's pen-up has been emitted and cleared on pen-down;
     * gPenUpPtNo counts zero-force 0x70 packets before a pen-up is emitted.
     */
    private boolean gbPenUpGot = false;
    private int gPenUpPtNo = 0;

    /**
     * Returns the shared buffer either way; when bIsUp stays false it still holds the previous
     * record unchanged.
     */
    private byte[] split(byte[] buffer) {
        String eventLiteral = "";
        byte penUp = 0;
        short pTime = 0;
        short pForce = 0;
        byte numPoints = 0;
        bIsUp = false;

        int typeDot = buffer[0] & 0xFF;
        switch (typeDot) {
            case 0xFC://数字笔坐标
                penUp = (byte) (buffer[1] & 0xFF);
                // Offsets use a sign bit (0x04 of byte 2) and an 8-bit magnitude from the low 2
                // bits of byte 2 and top 6 of byte 3; e.g. byte 2 = 0x65, byte 3 = 0x84 gives +(64
                // + 33) = gAbsX + 97.
                if ((buffer[2] & 0xF0) == 0x60) {//绝对坐标
                    if ((buffer[2] & 0x04) == 0x04) {    // x 点坐标位置坐扩大
                        gAbsXM = gAbsX + ((buffer[2] & 3) << 6) + ((buffer[3] & 0xfc) >> 2);
                    } else if ((buffer[2] & 0x04) == 0) {  //x 点坐标位置缩小
                        gAbsXM = gAbsX - (((buffer[2] & 3) << 6) + ((buffer[3] & 0xfc) >> 2));
                    }
                    // Seven-bit fraction (0 to 127) from the low 2 bits of byte 3 and the top 5 of
                    // byte 4.
                    gAbsfx = (((buffer[3] & 3) << 5) + ((buffer[4] & 0xf8) >> 3));
                    if ((buffer[4] & 0x04) == 0x04) {    //相对y 扩大
                        gAbsYM = gAbsY + ((buffer[4] & 3) << 6) + ((buffer[5] & 0xfc) >> 2);
                    } else if ((buffer[4] & 0x04) == 0) {  //y 点坐标位置缩小
                        gAbsYM = gAbsY - (((buffer[4] & 3) << 6) + ((buffer[5] & 0xfc) >> 2));
                    }
                    gAbsfy = (((buffer[5] & 3) << 5) + ((buffer[6] & 0xf8) >> 3));
                    // Time is 9 bits and force 10 bits (0 to 1023), at the same positions in every
                    // 0xFC subtype that reads them.
                    pTime = (short) (((buffer[6] & 7) << 6) + ((buffer[7] & 0xfc) >> 2));
                    pForce = (short) (((buffer[7] & 3) << 8) + (buffer[8] & 0xff));
                    numPoints = (byte) buffer[9];
                    int bfx = gAbsfx;
                    int bfy = gAbsfy;
                    // Only the first zero-force packet of a stroke emits Pen Up; it also sets the
                    // counter to 3 so later zero-force 0x70 packets take the already-got path.
                    if (pForce == 0) {
                        if (gbPenUpGot) {
                            bIsUp = false;
                            eventLiteral = null;
                        } else {
                            bIsUp = true;
                            gbPenUpGot = true;
                            gPenUpPtNo = 3;
                            eventLiteral = "Pen Up";
                        }
                    } else if (pForce > 0) {
                        // The move position is saved for the pen-up fallback below.
                        bIsUp = true;
                        eventLiteral = "Pen Move";
                        gPreCX = gAbsXM;
                        gPreCY = gAbsYM;
                        gPreCfx = bfx;
                        gPreCfy = bfy;
                    }
                } else if ((buffer[2] & 0xF0) == 0x70) {//隔点
                    numPoints = (byte) buffer[9];
                    pTime = (short) (((buffer[6] & 7) << 6) + ((buffer[7] & 0xfc) >> 2));
                    pForce = (short) (((buffer[7] & 3) << 8) + (buffer[8] & 0xff));
                    if (pForce > 0) {
                        bIsUp = false;
                        eventLiteral = null;
                    }
                    else if (pForce == 0) {
                        if (gbPenUpGot) {
                            bIsUp = false;
                            eventLiteral = "Pen Up 000";
                        } else if (gPenUpPtNo < 2) {
                            bIsUp = false;
                            gPenUpPtNo++;
                            eventLiteral = "Pen Up 000";
                        } else {
                            bIsUp = true;
                            gbPenUpGot = true;
                            eventLiteral = "Pen Up 000";
                        }
                    }
                } else if ((buffer[2] & 0xF0) == 0x80) {//隔点画停
                    bIsUp = true;
                } else if ((buffer[2] & 0xF0) == 0xA0) {//相对笔坐标
                    if ((buffer[2] & 0x04) == 0x04) {    // x 点坐标位置坐扩大
                        gAbsXM = gAbsX + ((buffer[2] & 3) << 6) + ((buffer[3] & 0xfc) >> 2);
                    } else if ((buffer[2] & 0x04) == 0) {  //x 点坐标位置缩小
                        gAbsXM = gAbsX - (((buffer[2] & 3) << 6) + ((buffer[3] & 0xfc) >> 2));
                    }
                    gAbsfx = (((buffer[3] & 3) << 5) + ((buffer[4] & 0xf8) >> 3));
                    if ((buffer[4] & 0x04) == 0x04) {    //相对y 扩大
                        gAbsYM = gAbsY + ((buffer[4] & 3) << 6) + ((buffer[5] & 0xfc) >> 2);
                    } else if ((buffer[4] & 0x04) == 0) {  //y 点坐标位置缩小
                        gAbsYM = gAbsY - (((buffer[4] & 3) << 6) + ((buffer[5] & 0xfc) >> 2));
                    }
                    gAbsfy = (((buffer[5] & 3) << 5) + ((buffer[6] & 0xf8) >> 3));
                    pTime = (short) (((buffer[6] & 7) << 6) + ((buffer[7] & 0xfc) >> 2));
                    pForce = (short) (((buffer[7] & 3) << 8) + (buffer[8] & 0xff));
                    numPoints = (byte) buffer[9];
                    bIsUp = true;
                    int bfx = gAbsfx;
                    int bfy = gAbsfy;
                    if (pForce == 0) {
                        BLELogUtil.e(TAG, "=============pen_up1===========" + gbPenUpGot + ", " + gPenUpPtNo);
                        eventLiteral = "Pen Up";
                    } else if (pForce > 0) {
                        eventLiteral = "Pen Move";
                        gPreCX = gAbsXM;
                        gPreCY = gAbsYM;
                        gPreCfx = bfx;
                        gPreCfy = bfy;
                    }
                } else if ((buffer[2] & 0xF0) == 0x40) {
                    bIsUp = true;
                } else if ((buffer[2] & 0xF0) == 0xB0) {//笔坐标校验包
                    numPoints = (byte) buffer[9];
                    pTime = (short) (((buffer[6] & 7) << 6) + ((buffer[7] & 0xfc) >> 2));
                    pForce = (short) (((buffer[7] & 3) << 8) + (buffer[8] & 0xff));
                    if (pForce > 0) {
                        bIsUp = false;
                    }
                    else if (pForce == 0) {
                        BLELogUtil.e(TAG, "=============pen_up2=====" + gbPenUpGot + ", " + gPenUpPtNo);
                        if (gbPenUpGot) {
                            bIsUp = false;
                            eventLiteral = "Pen Up 000";
                        } else {
                            bIsUp = true;
                            eventLiteral = "Pen Up 000";
                        }
                    }
                } else {
                    bIsUp = true;
                }
                break;
            case 0xFE://笔点阵坐标
                int typePen = buffer[1] & 0x0f;
                switch (typePen) {
                    case 1:
                        // A new base: 14-bit x and y with the top 2 fraction bits of y; bIsUp
                        // stays false, so no record is packed.
                        if ((buffer[2] & 0xf0) == 0x60) {
                            gAbsX = ((buffer[4] & 0x3f) << 8) + (buffer[5] & 0xff);
                            gAbsfx = ((buffer[6] & 0xfe) >> 1);
                            gAbsY = ((buffer[8] & 0xff) << 6) + ((buffer[9] & 0xfc) >> 2);
                            gAbsfy = (buffer[9] & 0x03) << 5;
                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                        } else if ((buffer[2] & 0xf0) == 0x80) {
                            bIsUp = true;
                        } else if ((buffer[2] & 0xf0) == 0x40) {
                            bIsUp = true;
                        } else if ((buffer[2] & 0xf0) == 0xA0) {
                            gAbsXT = ((buffer[3] & 0x7f) << 16) + ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
                            gAbsYT = ((buffer[6] & 0x01) << 22) + ((buffer[7] & 0xff) << 14) + ((buffer[8] & 0xff) << 6) + ((buffer[9] & 0xFC) >> 2);
                            // The two section bits select the layout; e.g. x bit 1 and y bit 1
                            // give gSID 3.
                            gxSID = ((buffer[3] & 0x40) >> 6);
                            gySID = (buffer[6] & 0x01);
                            gxOID = (buffer[3] & 0x3c) >> 2;
                            gyOID = ((buffer[7] & 0xf0) >> 4);
                            gOID = (gyOID << 4) + gxOID;
                            gSID = (gySID << 1) + gxSID;
                            if (gSID == 0 || gSID == 1 || gSID == 2) {
                                // Sections 0 to 2: 10-bit book (5 + 5), 8-bit page (4 + 4), and
                                // 9-bit x and y.
                                gxBID = ((buffer[3] & 3) << 3) + ((buffer[4] & 0xe0) >> 5);
                                gyBID = ((buffer[7] & 0x0f) << 1) + ((buffer[8] & 0x80) >> 7);
                                gxPID = (buffer[4] & 0x1e) >> 1;
                                gyPID = (int) (buffer[8] & 0x78) >> 3;
                                gBID = (gyBID << 5) + gxBID;
                                gPID = (gyPID << 4) + gxPID;
                                gAbsX = ((buffer[4] & 1) << 8) + (buffer[5] & 0xff);
                                gAbsY = ((buffer[8] & 7) << 6) + ((buffer[9] & 0xfc) >> 2);

                            } else if (gSID == 3) {
                                // Section 3: 4-bit book, 8-bit page, and 12-bit x and y.
                                gxBID = (buffer[3] & 3);
                                gyBID = ((buffer[7] & 0x0c) >> 2);
                                gxPID = ((buffer[4] & 0xf0) >> 4);
                                gyPID = ((buffer[7] & 0x03) << 2) + ((buffer[8] & 0xc0) >> 6);
                                gBID = (gyBID << 2) + gxBID;
                                gPID = (gyPID << 4) + gxPID;
                                gAbsX = ((buffer[4] & 0xf) << 8) + (buffer[5] & 0xff);
                                gAbsY = ((buffer[8] & 0x3f) << 6) + ((buffer[9] & 0xfc) >> 2);
                            }
                            gAbsfx = ((buffer[6] & 0xfe) >> 1);
                            gAbsfy = (buffer[9] & 0x03) << 5;
                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                        } else {
                            bIsUp = true;
                        }
                        break;
                    case 2:
                        // Adds the low 5 bits of the y fraction to the top 2 set by the type-1
                        // packet, completing it as 0 to 127.
                        gAbsfy += ((buffer[2] & 0xf8) >> 3);
                        pTime = (short) (((buffer[2] & 0x07) << 6) + ((buffer[3] & 0xfc) >> 2));
                        pForce = (short) (((buffer[3] & 0x03) << 8) + (buffer[4] & 0xff));
                        numPoints = buffer[5];
                        // Little-endian 32-bit value from bytes 6 to 9, only logged.
                        int ts = (int) (buffer[6] & 0xff |
                                buffer[7] << 8 & 0xff00 |
                                buffer[8] << 16 & 0xff0000 |
                                buffer[9] << 24 & 0xff000000);
                        bIsUp = true;
                        eventLiteral = "Pen Down";
                        // Pen-down starts a stroke: pen-up tracking resets so the next zero-force
                        // packet can emit Pen Up.
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        BLELogUtil.e(TAG, "timelong is " + ts);
                        break;
                }
                break;
        }
        if (bIsUp) {
            switch (eventLiteral) {
                case "Pen Down":
                    // Both points are set equal, so a Pen Up with no move in between counts as a
                    // tap and keeps its point.
                    gx2 = gAbsXM + (float) gAbsfx / 128;
                    gy2 = gAbsYM + (float) gAbsfy / 128;
                    gx1 = gx2;
                    gy1 = gy2;

                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + (float) gAbsfx / 128;
                    gy2 = gAbsYM + (float) gAbsfy / 128;
                    break;
                case "Pen Up":
                    gx3 = gAbsXM + (float) gAbsfx / 128;
                    gy3 = gAbsYM + (float) gAbsfy / 128;
                    // The final point is dropped in favour of the last move when its direction
                    // turns by more than 30 degrees from the last segment. It is also dropped when
                    // it jumps more than three times the length of that segment. A stroke with no
                    // segment yet (a tap) keeps its final point.
                    if (gx1 == gx2 && gy1 == gy2) {
                        break;
                    }
                    // Angles are taken from gx1 to each point. E.g. (0,0), (10,0), then (10,10)
                    // gives 0 against 45 degrees, which is over 30, so the last move is used.
                    // Points (0,0), (10,0), (45,0) agree in angle, but the distance ratio 35/10 =
                    // 3.5 is over 3.0, so that last move is used too.
                    int dif = AngleDifferent(PointsAngle(gx1, gy1, gx2, gy2), PointsAngle(gx1, gy1, gx3, gy3));
                    if (dif > 30) {
                        gAbsXM = gPreCX;
                        gAbsYM = gPreCY;
                        gAbsfx = gPreCfx;
                        gAbsfy = gPreCfy;
                    } else {
                        double dist1 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));
                        double dist2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));
                        double fac = dist2 / dist1;
                        if (fac > 3.0) {
                            gAbsXM = gPreCX;
                            gAbsYM = gPreCY;
                            gAbsfx = gPreCfx;
                            gAbsfy = gPreCfy;
                        }
                    }
                    break;
            }
            BLELogUtil.i("splitUtil", "---split---" + numPoints);
            g_CompressData[0] = numPoints;
            // Section and book share 16 bits; e.g. gSID 3, gBID 5 gives 3077, stored as 12 in byte
            // 1 and 5 in byte 3.
            int sectionBookID = (gSID << 10) + gBID;
            g_CompressData[0] = numPoints;
            g_CompressData[1] = (byte) (sectionBookID / 256);
            g_CompressData[2] = (byte) gOID;
            g_CompressData[3] = (byte) (sectionBookID % 256);
            g_CompressData[4] = (byte) gPID;
            BLELogUtil.i(TAG, "pageID is " + gPID);
            // x, y, force and time are stored little-endian (low byte first); the casts keep only
            // 8 bits of each byte.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);
            g_CompressData[7] = (byte) gAbsfx;
            g_CompressData[8] = (byte) (gAbsYM % 256);
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) gAbsfy;
            g_CompressData[11] = (byte) (pForce % 256);
            g_CompressData[12] = (byte) (pForce / 256);
            g_CompressData[13] = penUp;
            g_CompressData[14] = 0;
            g_CompressData[15] = 0;
            g_CompressData[16] = 0;
            g_CompressData[17] = 0;
            g_CompressData[18] = 0;
            g_CompressData[19] = (byte) (pTime % 256);
            g_CompressData[20] = (byte) (pTime / 256);
            BLELogUtil.i("testUp", "----data replace----");
            return g_CompressData;
        }
        return g_CompressData;
    }


    /**
     * Returns the text line when split packed a new record, otherwise an empty string; the list is
     * filled from the buffer either way.
     */
    public String getText(byte[] buffer) {
        int x, y, fx, fy, f, angle = 0, counter = 0, sid, bid, pid, sectionBookID;
        byte oid;
        buffer = split(buffer);
        if(bIsDownFirstPackge){
            return "1";
        }
        BLELogUtil.i("test", "------" + (buffer[0] & 0xff));
        counter = (buffer[0] & 0xff);
        // Reverses the packing in split: 12 * 256 + 5 = 3077 gives sid 3 and bid 5.
        sectionBookID = (buffer[1] & 0xff) * 256 + (buffer[3] & 0xff);
        sid = sectionBookID / 1024;
        oid = buffer[2];
        bid = sectionBookID % 1024;
        pid = (buffer[4] & 0xff);
        x = (buffer[5] & 0xff) + (buffer[6] & 0xff) * 256;
        // Converts 1/128 fractions to whole hundredths with integer division, e.g. 100 becomes 78,
        // shown as .78.
        fx = (buffer[7] & 0xff) * 100 / 128;
        y = (buffer[8] & 0xff) + (buffer[9] & 0xff) * 256;
        fy = (buffer[10] & 0xff) * 100 / 128;
        f = ((buffer[12] & 0xff) << 8) + (buffer[11] & 0xff);
        // Holds the packed pen time, reported as Angle.
        angle = (buffer[19] & 0xff) + (buffer[20] & 0xff) * 256;
        float x0;
        float y0;
        x0 = x + (float) fx / 100;
        y0 = y + (float) fy / 100;
        CheckXYLocation(x0, y0);
        BLELogUtil.i(TAG, "ACTION_OFFLINE_AVAILABLE---2---" + x + ", " + fx + ", " + y + ", " + fy + ", " + bid + ", " + pid);
        if (bIsOID3) {
            x0 = Math.round(x0 % 221 * 100) / 100f;//四舍五入
            y0 = Math.round(y0 % 217 * 100) / 100f;//四舍五入
        }
        BLELogUtil.i("test", "origin data->" + counter + ", " + x + ", " + y + ", " + f);
        // The same list object is cleared and refilled on each call, so a list got from getData
        // changes on the next getText.
        list.clear();
        list.add((float) counter);
        list.add(x0);
        list.add(y0);
        list.add((float) f);
        String showText = " Counter=" + counter + ", X=" + x0 + ", Y=" + y0 + ", Force=" + f + ", Angle=" + angle;

        BLELogUtil.i("testUp", "----showText----" + showText);
        if (bIsUp) {
            return showText;
        } else {
            BLELogUtil.i("testUp", "----return----");
            return "";
        }
    }


    public ArrayList<Float> getData() {
        return list;
    }

    /**
     * Smallest difference between two angles in degrees, e.g. 170 and -170 differ by 340, reported
     * as 20.
     */
    private int AngleDifferent(int nAngle1, int nAngle2) {
        int difA;
        difA = Math.abs(nAngle2 - nAngle1);
        if (difA > 180) {
            difA = 360 - difA;
        }
        return difA;
    }

    /**
     * Direction from the first point to the second in degrees, -180 to 180, truncated toward zero
     * (45.9 becomes 45).
     */
    private int PointsAngle(float x1, float y1, float x2, float y2) {
        double res = Math.atan2(y2 - y1, x2 - x1);
        res = res / Math.PI * 180;
        return (int) res;
    }

    /**
     * Arithmetic on the inputs: x 500 and y 300 give column 2, row 1, result 1 * 74 + 2 = 76.
     */
    private int CheckXYLocation(float x, float y) {
        int nPageCol = (int) (x / 221);
        int nPageRow = (int) (y / 217);
        return nPageRow * 74 + nPageCol;
    }

    public void splitUtil() {}
}
