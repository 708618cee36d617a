package com.midera.tqlpencomm.pen;
import com.midera.tqlpencomm.util.BLELogUtil;

public class PenData {

    private int gBID, gPID;
    private int gOID;
    private int gSID;

    private int gxBID, gxPID;
    private int gxOID;
    private int gxSID;
    private int gyBID, gyPID;
    private int gyOID;
    private int gySID;

    private int gAbsX = 0; //Absolute x coordinate
    private int gAbsY = 0; //Absolute y coordinate

    private int gAbsYM = 0;

    private int gAbsfy = 0;

    private int gAbsXM = 0;
    private int gAbsfx = 0;
    private int color = 0;
    private long firstTRCdiffTime, lastUpTime;
    private boolean bOID4;
    private long systemTime;

    private boolean gbPenUpGot = false;
    private int gPenUpPtNo = 0;
    private float gx3, gy3;
    private float gx1, gy1, gx2, gy2;
    private float gMUpX, gMUpY;

    private long downSystemTime;
    boolean bIsInvalid = false;

    private byte g_CompressData[] = new byte[21];
    private boolean isSplitFiltration;

    private int lastPenType = -1;
    private int lastPenCameraType = -1;


    /**
     * lastUpTime :time of the last received move packet
     * systemTime :time of the current packet
     */

    public synchronized void split(byte[] lpData, boolean isRealTime) {
        // An empty type matches no case in the switch below, so a valid packet with no event type
        // still gets a record, but the last-point history is left untouched.
        String type = "";
        boolean bValidate = true;
        int Force = 0;
        int Velocity = 0;
        byte Seq = 0;
        // Reset on every call so that no value carries over from the previous packet.
        isSplitFiltration = false;
        // The first byte selects the packet family: 254 carries pen-down or absolute position, 252
        // carries moves. Any other value yields no output.
        int status = lpData[0] & 0xff;
        switch (status) {
            case 254: {
                int type1 = lpData[1] & 0xf;
                switch (type1) {
                    case 2: {
                        // The value is added, not assigned, so it builds on the fraction left by
                        // an earlier position packet.
                        gAbsfy += (lpData[2] & 0xf8) >> 3;
                        Velocity = ((lpData[2] & 0x07) << 6) + ((lpData[3] & 0xfc) >> 2);
                        Force = ((lpData[3] & 0x03) << 8) + (lpData[4] & 0xff);
                        Seq = lpData[5];
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        // Little-endian 32-bit seconds taken from bytes 6 to 9. The masks stop
                        // sign extension of the shifted bytes.
                        int t = (lpData[6] & 0xff) + ((lpData[7] << 8) & 0xff00) + ((lpData[8] << 16) & 0xff0000) + ((lpData[9] << 24) & 0xff000000);
                        systemTime = t * 1000L + firstTRCdiffTime;
                        // Keeps time moving forward. A down that is not later than the last move
                        // is placed 8 ms after it.
                        if (systemTime <= lastUpTime) {
                            systemTime = lastUpTime + 8;
                        }
                        downSystemTime = System.currentTimeMillis();
                        type = "Pen Down";
                    }
                    break;
                    case 1: {
                        // The high nibble of byte 1 holds the colour. The low nibble selected this
                        // case.
                        color = (lpData[1] & 0xf0) >> 4;
                        BLELogUtil.d("PenData", "lpDcata[1]=" + lpData[1] + ",color=" + color);
                        // The high nibble of byte 2 picks the code format. Only the 0x60 and 0xa0
                        // forms set a position here. The 0x40 and 0x80 forms only set the flag.
                        if ((lpData[2] & 0xf0) == 0x60) {
                            bOID4 = false;
                            gAbsX = ((lpData[4] & 0x3f) << 8) + (lpData[5] & 0xff);
                            gAbsfx = ((lpData[6] & 0xfe) >> 1);
                            gAbsY = ((lpData[8] & 0xff) << 6) + ((lpData[9] & 0xfc) >> 2);
                            gAbsfy = (lpData[9] & 0x03) << 5;

                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                            bValidate = false;
                        }
                        else if ((lpData[2] & 0xf0) == 0x40) {
                            bOID4 = false;
                        } else if ((lpData[2] & 0xf0) == 0x80) {
                            bOID4 = true;
                        } else if ((lpData[2] & 0xf0) == 0xa0) {
                            bOID4 = true;
                            if ((lpData[2] & 0x08) == 0x08) {
                                bIsInvalid = true;
                            } else {
                                bIsInvalid = false;
                            }
                            // get pos
                            gxSID = (lpData[3] & 0x40) >> 6;
                            gySID = lpData[6] & 0x01;
                            gxOID = (lpData[3] & 0x3c) >> 2;
                            gyOID = (lpData[7] & 0xf0) >> 4;
                            // Combines the 4-bit x and y parts, for example x=3, y=12 gives 3 +
                            // 12*16 = 195.
                            gOID = gxOID + gyOID * 16;
                            gSID = gxSID + 2 * gySID;
                            // The bit layout for block, page and coordinates depends on gSID and
                            // on whether gOID is at least 200. The field widths trade block bits
                            // against coordinate bits.
                            if (gSID == 0 || gSID == 1 || gSID == 2) {
                                if (gSID == 1 && gOID >= 200) {
                                    gxBID = ((lpData[3] & 0x03) << 1) + ((lpData[4] & 0x80) >> 7);
                                    gyBID = (lpData[7] & 0x0e) >> 1;
                                    gxPID = (lpData[4] & 0x78) >> 3;
                                    gyPID = ((lpData[7] & 0x01) << 3) + ((lpData[8] & 0xe0) >> 5);

                                    gBID = gxBID + 8 * gyBID;
                                    gPID = gxPID + 16 * gyPID;

                                    gAbsX = ((lpData[4] & 0x07) << 8) + (lpData[5] & 0xff);
                                    gAbsY = ((lpData[8] & 0x1f) << 6) + ((lpData[9] & 0xfc) >> 2);
                                } else if (gSID == 2 && gOID >= 200) {
                                    gxBID = (lpData[3] & 0x03);
                                    gyBID = (lpData[7] & 0x0c) >> 2;
                                    gxPID = (lpData[4] & 0xf0) >> 4;
                                    gyPID = ((lpData[7] & 0x03) << 2) + ((lpData[8] & 0xc0) >> 6);

                                    gBID = gxBID + 4 * gyBID;
                                    gPID = gxPID + 16 * gyPID;

                                    gAbsX = ((lpData[4] & 0x0f) << 8) + (lpData[5] & 0xff);
                                    gAbsY = ((lpData[8] & 0x3f) << 6) + ((lpData[9] & 0xfc) >> 2);
                                } else {

                                    gxBID = ((lpData[3] & 0x03) << 3) + ((lpData[4] & 0xe0) >> 5);
                                    gyBID = ((lpData[7] & 0x0f) << 1) + ((lpData[8] & 0x80) >> 7);
                                    gxPID = (lpData[4] & 0x1e) >> 1;
                                    gyPID = (lpData[8] & 0x78) >> 3;

                                    gBID = gxBID + 32 * gyBID;

                                    gPID = gxPID + 16 * gyPID;

                                    gAbsX = ((lpData[4] & 0x01) << 8) + (lpData[5] & 0xff);
                                    gAbsY = ((lpData[8] & 0x07) << 6) + ((lpData[9] & 0xfc) >> 2);
                                }
                                BLELogUtil.i("PenData", "split: gBID=" + gBID + ",gPID=" + gPID);

                            } else if (gSID == 3) {
                                gxBID = lpData[3] & 0x03;
                                gyBID = (lpData[7] & 0x0c) >> 2;
                                gxPID = (lpData[4] & 0xf0) >> 4;
                                gyPID = ((lpData[7] & 0x03) << 2) + ((lpData[8] & 0xc0) >> 6);

                                gBID = gxBID + 4 * gyBID;
                                gPID = gxPID + 16 * gyPID;

                                gAbsX = ((lpData[4] & 0x0f) << 8) + (lpData[5] & 0xff);
                                gAbsY = ((lpData[8] & 0x3f) << 6) + ((lpData[9] & 0xfc) >> 2);
                            }
                            // The fractions use the same bit positions in every layout, so they
                            // are decoded once after the branches.
                            gAbsfx = ((lpData[6] & 0xfe) >> 1);
                            gAbsfy = (lpData[9] & 0x03) << 5;

                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                            bValidate = false;
                        }
                    }
                    break;
                    default:
                        bValidate = false;
                        break;
                }
            }
            break;
            case 252: {
                byte sl = (byte) (lpData[1] & 0xff);
                // sl is a signed byte, so this adds a delta from -128 to 127 ms.
                systemTime += sl;
                // Move times become the floor that the next pen-down time must exceed.
                lastUpTime = systemTime;

                if ((lpData[2] & 0xf0) == 0x60) {
                    bOID4 = false;
                    if ((lpData[2] & 0x04) == 0x04) {
                        // Bit 0x04 of byte 2 is the sign of the delta. The magnitude is 2 bits
                        // shifted by 6 plus 6 bits, at most 255, and it is applied to the base set
                        // by the last absolute packet.
                        gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xfc) >> 2);
                    } else if ((lpData[2] & 0x04) == 0) {
                        gAbsXM = gAbsX - ((lpData[2] & 0x03) << 6) - ((lpData[3] & 0xfc) >> 2);
                    }
                    gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xf8) >> 3);
                    if ((lpData[4] & 0x04) == 0x04) {
                        gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xfc) >> 2);
                    } else if ((lpData[4] & 0x04) == 0) {
                        gAbsYM = gAbsY - ((lpData[4] & 0x03) << 6) - ((lpData[5] & 0xfc) >> 2);
                    }
                    gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xf8) >> 3);
                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Seq = lpData[9];
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                    // Only the first zero-force point after a down becomes Pen Up. Later ones
                    // produce no event type.
                    if (Force == 0) {
                        if (gbPenUpGot == false) {
                            gbPenUpGot = true;
                            type = "Pen Up";
                        }
                    } else {
                        type = "Pen Move";
                    }
                }
                else if ((lpData[2] & 0xf0) == 0x70) {
                    bOID4 = false;
                    Seq = lpData[9];
                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                } else if ((lpData[2] & 0xf0) == 0x40) {
                    bOID4 = false;
                } else if ((lpData[2] & 0xf0) == 0x80) {
                    bOID4 = true;
                } else if ((lpData[2] & 0xf0) == 0xa0) {
                    bOID4 = true;
                    if ((lpData[2] & 0x08) == 0x08) {
                        bIsInvalid = true;
                    } else {
                        bIsInvalid = false;
                    }
                    if ((lpData[2] & 0x04) == 0x04) {
                        gAbsXM = gAbsX + ((lpData[2] & 0x03) << 6) + ((lpData[3] & 0xfc) >> 2);
                    } else if ((lpData[2] & 0x04) == 0) {
                        gAbsXM = gAbsX - ((lpData[2] & 0x03) << 6) - ((lpData[3] & 0xfc) >> 2);
                    }
                    gAbsfx = ((lpData[3] & 0x03) << 5) + ((lpData[4] & 0xf8) >> 3);
                    if ((lpData[4] & 0x04) == 0x04) {
                        gAbsYM = gAbsY + ((lpData[4] & 0x03) << 6) + ((lpData[5] & 0xfc) >> 2);
                    } else if ((lpData[4] & 0x04) == 0) {
                        gAbsYM = gAbsY - ((lpData[4] & 0x03) << 6) - ((lpData[5] & 0xfc) >> 2);
                    }

                    gAbsfy = ((lpData[5] & 0x03) << 5) + ((lpData[6] & 0xf8) >> 3);

                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                    Seq = lpData[9];

                    BLELogUtil.d("PenData", "-------1111 bValidate-------" + bValidate + "=====Force=====" + Force + ",gbPenUpGot=========" + gbPenUpGot);
                    // Zero force is counted rather than reported at once. Points 1 and 2 are sent
                    // as moves with Force 1, and from the third on they are sent as Pen Up.
                    if (Force == 0) {
                        gbPenUpGot = true;
                        gPenUpPtNo++;
                        // the first two zero-force points are still reported as moves
                        if (gPenUpPtNo == 1 || gPenUpPtNo == 2) {
                            Force = 1;
                            type = "Pen Move";
                        } else {
                            type = "Pen Up";
                        }
                    } else {
                        type = "Pen Move";
                    }
                } else if ((lpData[2] & 0xf0) == 0xb0) {
                    bOID4 = true;
                    Seq = lpData[9];
                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                    BLELogUtil.d("PenData", "-------2222 bValidate-------false=====Force=====" + Force + ",gbPenUpGot=========" + gbPenUpGot);

                    // Positive force in this form produces no output.
                    if (Force > 0) {
                        bValidate = false;
                    } else if (Force == 0) {
                        // A Pen Up is made here only when the count is exactly 2 and no up has
                        // been flagged yet. Other zero-force packets just bump the count and
                        // produce no output.
                        if (gbPenUpGot == false && gPenUpPtNo == 2) {
                            gbPenUpGot = true;
                            type = "Pen Up";

                            // extrapolate the pen-up point from the last two points
                            gMUpX = 2 * gx2 - gx1;
                            gMUpY = 2 * gy2 - gy1;
                            // Splits the float into an integer and a 1/128 fraction. For 12.5,
                            // 1250/100 = 12 and 50*128/100 = 64.
                            gAbsXM = (int) (gMUpX * 100.0F) / 100;
                            gAbsfx = ((int) (gMUpX * 100.0F) % 100) * 128 / 100;
                            gAbsYM = (int) (gMUpY * 100.0F) / 100;
                            gAbsfy = ((int) (gMUpY * 100.0F) % 100) * 128 / 100;
                        } else {
                            bValidate = false;
                            gPenUpPtNo++;
                        }
                    }
                }
            }
            break;
            default:
                bValidate = false;
                break;
        }
        BLELogUtil.d("PenData", "-------bValidate-------" + bValidate + "=====Force=====" + Force + ",bOID4=========" + bOID4);
        if (bValidate) {
            switch (type) {
                case "Pen Down":
                    // The fractions are in 1/128 units, so a fraction of 64 adds 0.5.
                    gx2 = gAbsXM + gAbsfx / 128.0F;
                    gy2 = gAbsYM + gAbsfy / 128.0F;
                    // On pen-down both history points equal the down point, so an early
                    // extrapolation stays at that point.
                    gx1 = gx2;
                    gy1 = gy2;
                    break;
                case "Pen Move":
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + gAbsfx / 128.0F;
                    gy2 = gAbsYM + gAbsfy / 128.0F;
                    break;
                case "Pen Up":
                    BLELogUtil.d("PenData", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    // A Pen Up at 0,0 is treated as having no position and leaves gx3 and gy3
                    // unchanged.
                    if (!(gAbsXM == 0 && gAbsYM == 0)) {
                        gx3 = gAbsXM + gAbsfx / (float) 128.0;
                        gy3 = gAbsYM + gAbsfy / (float) 128.0;
                    }
                    break;
            }
            // Splits the millisecond time into seconds (bytes 13-16) and the millisecond remainder
            // (bytes 17-18).
            int sysTime = (int) (systemTime % 1000);
            long t = systemTime / 1000;
            // gSID takes the bits above 1024. For example, gSID=1 and gBID=5 give 1029, which is
            // sent as 4 in byte 1 and 5 in byte 3.
            int blkID = gSID * 1024 + gBID;

            // The buffer is reused on every call. Multi-byte fields are little-endian, low byte
            // first.
            g_CompressData[0] = Seq;
            g_CompressData[1] = (byte) (blkID / 256);//section+blockID
            g_CompressData[2] = (byte) gOID;//oidcode
            g_CompressData[3] = (byte) (blkID % 256);//section+blockID
            g_CompressData[4] = (byte) gPID;
            // The % and / pair assumes a non-negative coordinate. A negative result from the delta
            // math would not split cleanly.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);
            g_CompressData[7] = (byte) gAbsfx;
            g_CompressData[8] = (byte) (gAbsYM % 256);
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) gAbsfy;
            g_CompressData[11] = (byte) (Force % 256);
            g_CompressData[12] = (byte) (Force / 256);
            g_CompressData[13] = (byte) (t % 256);// time stamp
            g_CompressData[14] = (byte) ((t / 256) % 256);
            g_CompressData[15] = (byte) (((t / 256) / 256) % 256);
            g_CompressData[16] = (byte) (((t / 256) / 256) / 256);
            g_CompressData[17] = (byte) (sysTime % 256);
            g_CompressData[18] = (byte) (sysTime / 256);
            g_CompressData[19] = (byte) (Velocity % 256);
            g_CompressData[20] = (byte) (Velocity / 256);
            BLELogUtil.d("PenData", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
            penStrokeDot(g_CompressData, isRealTime, bOID4);
        }
    }

    /**
     * Returns true on the first call and whenever the pen type or the dot type has changed since
     * the last call, and records the new values.
     */
    private boolean changePen() {
        if (lastPenType == -1) {
            lastPenType = PenUtils.mPenType;
            lastPenCameraType = PenUtils.penDotType;
            return true;
        } else {
            if (lastPenType != PenUtils.mPenType || lastPenCameraType != PenUtils.penDotType) {
                lastPenType = PenUtils.mPenType;
                lastPenCameraType = PenUtils.penDotType;
                return true;
            } else {
                return false;
            }
        }
    }
}
