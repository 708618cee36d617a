package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLELogUtil;

/**
 * 笔迹处理为点阵信息
 */
public class PenData {

    // split相关
    private byte[] g_CompressData;
    private boolean isSplitFiltration;
    private long downSystemTime;
    private float gMUpX; // 推算抬笔点x
    private float gMUpY; // 推算抬笔点y

    //Split Filter parameter
    private float[] gSPtX;
    private float[] gSPtY;

    /**
     * gbDownGot and gbUpGot track whether a stroke is open. gbPenUpGot blocks duplicate ups.
     * gbPt3Remain marks a held third point. bOID4 is passed with every packet.
     */
    private boolean gbAbsXYSet, gbDownGot, gbUpGot, gbPenUpGot, gbPt3Remain, bOID4;
    /**
     * Counts zero-force packets since the last down. The value 3 is written directly when a single
     * packet already means up.
     */
    private int gPenUpPtNo; // 抬笔连续多个压缩包合成一个点 的个数

    private int gUCounter; // 保存 抬笔 计数器
    private float gx1, gy1, gx2, gy2, gx3, gy3;

    // 创建笔记信息点的临时值
    private int gSPtCnt, gFirstDotsCnt, gFirstDotsCheckState;
    private boolean isNeedFiveCheck;
    private float lastDownX, lastDownY;

    // 笔迹最小粒度处理
    public void splitFiltration(byte[] pBuff, Boolean bUsbMode) {
        // All parser and filter state lives in fields and is updated packet by packet, so each
        // call handles exactly one packet under the instance lock. Two packets must never be
        // processed at the same time.
        synchronized (this) {
            Dot dot = new Dot();
            isSplitFiltration = true;
            // The first byte selects the packet kind. 0xFE carries header data (position base and
            // ids, or pen down with timestamp). 0xFC carries moves and ups relative to the stored
            // base. Any other value leaves bValidate false, so nothing is emitted.
            int dotcode_packet_type = pBuff[0] & 0xff;
            byte uCounter = 0;
            short uForce = 0;
            short sAngle = 0;
            String status = "";
            boolean bValidate = false;

            switch (dotcode_packet_type) {
                case 0xFE:
                    // The low nibble of byte 1 is the sub-type: 1 sets position and ids, 2 marks
                    // pen down. The high nibble is read as the colour.
                    int app_type = pBuff[1] & 0x0F;
                    if (app_type == 1) {
                        color = (pBuff[1] & 0xF0) >> 4;    //获取颜色

                        if ((pBuff[2] & 0xF0) == 0x60) {
                            bOID4 = false;
                            // X is 14 bits: six bits of byte 4 times 256 plus byte 5. For example,
                            // byte 4 = 0x01 and byte 5 = 0x10 give 272.
                            gAbsX = (0x3F & pBuff[4]) * 256 + (0xFF & pBuff[5]);
                            // The fraction is 7 bits (0..127) in units of 1/128 of a coordinate
                            // step.
                            gAbsfx = ((pBuff[6] & 0xFE) >> 1);

                            // Y is 14 bits: byte 8 times 64 plus the top six bits of byte 9.
                            gAbsY = (0xFF & pBuff[8]) * 64 + ((0xFC & pBuff[9]) >> 2);
                            // Only two fraction bits arrive here, giving 0, 32, 64 or 96. A
                            // following sub-type 2 packet adds the remaining five bits.
                            gAbsfy = (pBuff[9] & 0x03) * 32;

                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                        } else if ((pBuff[2] & 0xf0) == 0x40) {
                            bOID4 = false;
                            bValidate = true;
                        } else if ((pBuff[2] & 0xf0) == 0x80) {
                            bOID4 = true;
                            bValidate = true;
                        } else if ((pBuff[2] & 0xf0) == 0xa0) {
                            bOID4 = true;
                            gxSID = (pBuff[3] & 0x40) >> 6;
                            gySID = pBuff[6] & 0x01;
                            gxOID = (pBuff[3] & 0x3c) >> 2;
                            gyOID = (pBuff[7] & 0xf0) >> 4;
                            // Owner id combines two 4-bit halves (0..255). Section id combines two
                            // 1-bit halves (0..3).
                            gOID = gxOID + gyOID * 16;
                            gSID = gxSID + gySID * 2;

                            BLELogUtil.d("PenData", "split: gxSID=" + gxSID + ",gySID=" + gySID);
                            BLELogUtil.d("PenData", "split: gxOID=" + gxOID + ",gyOID=" + gyOID);
                            BLELogUtil.d("PenData", "split: gSID=" + gSID + ",gOID=" + gOID);

                            switch (gSID) {
                                case 0:
                                case 1:
                                case 2:
                                    // Field widths depend on section and owner. Section 1 with
                                    // owner >= 200 has a 3-bit x book part and 11-bit X (0..2047).
                                    // Section 2 with owner >= 200, and section 3, have a 2-bit
                                    // part and 12-bit X. All other cases have a 5-bit part and
                                    // 9-bit X (0..511).
                                    if (gSID == 1 && gOID >= 200) {
                                        gxBID = ((pBuff[3] & 0x03) << 1) + ((pBuff[4] & 0x80) >> 7);
                                        gyBID = ((pBuff[7] & 0x0e) >> 1);
                                        gxPID = (pBuff[4] & 0x78) >> 3;
                                        gyPID = ((pBuff[7] & 0x01) << 3) + ((pBuff[8] & 0xe0) >> 5);

                                        // Book id = x part + y part shifted by the x width. For
                                        // example, gxBID = 3 and gyBID = 2 give 3 + 2*8 = 19.
                                        gBID = gxBID + gyBID * (0x01 << 3);
                                        gPID = gxPID + gyPID * 0x10;
                                        gAbsX = ((pBuff[4] & 0x07) << 8) + (pBuff[5] & 0xff);
                                        gAbsY = ((pBuff[8] & 0x1f) << 6) + ((pBuff[9] & 0xfc) >> 2);
                                    } else if (gSID == 2 && gOID >= 200) {
                                        gxBID = (pBuff[3] & 0x03);
                                        gyBID = (pBuff[7] & 0x0c) >> 2;
                                        gxPID = (pBuff[4] & 0xf0) >> 4;
                                        gyPID = ((pBuff[7] & 0x03) << 2) + ((pBuff[8] & 0xc0) >> 6);

                                        gBID = gxBID + gyBID * (0x01 << 2);
                                        gPID = gxPID + gyPID * 0x10;
                                        gAbsX = ((pBuff[4] & 0x0f) << 8) + (pBuff[5] & 0xff);
                                        gAbsY = ((pBuff[8] & 0x3f) << 6) + ((pBuff[9] & 0xfc) >> 2);
                                    } else {
                                        gxBID = ((pBuff[3] & 0x03) << 3) + ((pBuff[4] & 0xe0) >> 5);
                                        gyBID = ((pBuff[7] & 0x0f) << 1) + ((pBuff[8] & 0x80) >> 7);
                                        gxPID = (pBuff[4] & 0x1e) >> 1;
                                        gyPID = (pBuff[8] & 0x78) >> 3;

                                        // With the 5-bit x part, gxBID = 3 and gyBID = 1 give 3 +
                                        // 32 = 35.
                                        gBID = gxBID + gyBID * (0x01 << 5);
                                        gPID = gxPID + gyPID * 0x10;
                                        gAbsX = ((pBuff[4] & 0x01) << 8) + (pBuff[5] & 0xff);
                                        gAbsY = ((pBuff[8] & 0x07) << 6) + ((pBuff[9] & 0xfc) >> 2);
                                    }
                                    gAbsfx = ((pBuff[6] & 0xFE) >> 1);
                                    gAbsfy = ((pBuff[9]) & 0x03) * 32;
                                    gAbsXM = gAbsX;
                                    gAbsYM = gAbsY;
                                    // Clearing this makes the next 0xa0 move packet record the new
                                    // base as gPreAbsX/gPreAbsY. That base is later used to decide
                                    // whether a new down continues near the old stroke.
                                    gbAbsXYSet = false;
                                    break;
                                case 3:
                                    gxBID = (pBuff[3] & 0x03);
                                    gyBID = (pBuff[7] & 0x0c) >> 2;
                                    gxPID = (pBuff[4] & 0xf0) >> 4;
                                    gyPID = ((pBuff[7] & 0x03) << 2) + ((pBuff[8] & 0xc0) >> 6);

                                    gBID = gxBID + gyBID * (0x01 << 2);
                                    gPID = gxPID + gyPID * 0x10;
                                    gAbsX = ((pBuff[4] & 0x0f) << 8) + (pBuff[5] & 0xff);
                                    gAbsY = ((pBuff[8] & 0x3f) << 6) + ((pBuff[9] & 0xfc) >> 2);

                                    gAbsfx = ((pBuff[6] & 0xFE) >> 1);
                                    gAbsfy = ((pBuff[9]) & 0x03) * 32;
                                    gAbsXM = gAbsX;
                                    gAbsYM = gAbsY;
                                    gbAbsXYSet = false;
                                    break;
                            }
                        } else {
                            bValidate = true;
                        }
                    } else if (app_type == 2) {
                        // This adds the five low fraction bits to the two high bits stored by the
                        // sub-type 1 packet. For example, 64 + 9 = 73 out of 128.
                        gAbsfy = gAbsfy + ((pBuff[2] & 0xf8) >> 3);
                        sAngle = (short) (((pBuff[2] & 0x07) << 6) + ((pBuff[3] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[3] & 0x03) << 8) + (0xff & pBuff[4]));
                        uCounter = pBuff[5];

                        gPreStatus = "Pen Down";
                        // 重置抬笔
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        // Seconds arrive as a 32-bit little-endian value in bytes 6..9. The masks
                        // strip sign extension from byte promotion. For example, bytes 0x10 0 0 0
                        // give 16.
                        systemTime = ((long) (pBuff[6] & 0xff) + ((long) (pBuff[7] << 8) & 0xff00) + ((long) (pBuff[8] << 16) & 0xff0000) + ((long) (pBuff[9] << 24) & 0xff000000));
                        //根据偏移时间来重新修正时间戳
                        systemTime = systemTime * 1000L + firstTRCdiffTime;
                        // A down stamped up to one second before the last up is moved to 8 ms
                        // after it, so stroke times keep increasing. For example, lastUpTime 5000
                        // and systemTime 4500 become 5008.
                        if ((systemTime <= lastUpTime) && ((lastUpTime - systemTime) < 1000L)) {
                            systemTime = lastUpTime + 8;
                        }
                        downSystemTime = System.currentTimeMillis();

                        status = "Pen Down";
                        bValidate = true;
                    }
                    break;
                case 0xFC:
                    // The cast keeps a signed byte, so lag bytes 0x80..0xFF add a negative amount.
                    byte uTimeLag = (byte) (pBuff[1] & 0xFF);
                    systemTime += uTimeLag;
                    // Updated on every 0xFC packet, so it holds the time of the newest move or up.
                    // The down check above compares against this value.
                    lastUpTime = systemTime;

                    if ((pBuff[2] & 0xF0) == 0x60) {
                        bOID4 = false;
                        if ((pBuff[2] & 0x04) == 0x04) //X正向移动计算
                            gAbsXM = gAbsX + ((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2);
                        else if ((pBuff[2] & 0x04) == 0)    //X负向移动计算
                            gAbsXM = gAbsX - (((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2));

                        // Move packets carry the full 7-bit fraction, unlike the header.
                        gAbsfx = ((pBuff[3] & 0x03) << 5) + ((pBuff[4] & 0xf8) >> 3);

                        if ((pBuff[4] & 0x04) == 0x04)
                            gAbsYM = gAbsY + ((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2);
                        else if ((pBuff[4] & 0x04) == 0)    //Y负向移动计算
                            gAbsYM = gAbsY - (((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2));

                        gAbsfy = ((pBuff[5] & 0x03) << 5) + ((pBuff[6] & 0xf8) >> 3);

                        sAngle = (short) (((pBuff[6] & 0x07) << 6) + ((pBuff[7] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[7] & 0x03) << 8) + (0xff & pBuff[8]));
                        uCounter = pBuff[9]; //计数
                        // Only the first zero-force packet after a down becomes "Pen Up". Later
                        // ones are dropped until a down clears gbPenUpGot.
                        if (uForce == 0) { //笔抬起
                            if (gbPenUpGot) {
                                bValidate = false;
                            } else {
                                gbPenUpGot = true;
                                gPenUpPtNo = 3;

                                status = "Pen Up";
                                bValidate = true;
                            }
                        } else { //笔移动
                            gPreCX = gAbsXM;
                            gPreCY = gAbsYM;
                            gPreCfx = gAbsfx;
                            gPreCfy = gAbsfy;

                            status = "Pen Move";
                            bValidate = true;
                        }
                    } else if ((pBuff[2] & 0xF0) == 0x70) {//抬笔
                        bOID4 = false;
                        uCounter = pBuff[9]; //计数
                        sAngle = (short) (((pBuff[6] & 0x07) << 6) + ((pBuff[7] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[7] & 0x03) << 8) + (0xff & pBuff[8]));

                        if (uForce > 0) {
                            bValidate = false;
                        } else if (uForce == 0) {
                            status = "Pen Up 000";
                            if (!gbPenUpGot) {
                                gbPenUpGot = true;
                                gPenUpPtNo = 3;
                                status = "Pen Up";

                                // The up point is extrapolated linearly from the last two filtered
                                // points. For example, gx1 = 10.0 and gx2 = 10.5 give 11.0.
                                gMUpX = (2 * gx2 - gx1);
                                gMUpY = (2 * gy2 - gy1);
                                // This splits a float into an integer and a 1/128 fraction through
                                // hundredths. For example, 11.37 becomes 1137, which gives 11 and
                                // a fraction of 37*128/100 = 47.
                                gAbsXM = (int) (gMUpX * 100) / 100;
                                gAbsfx = (int) (gMUpX * 100) % 100 * 128 / 100;
                                gAbsYM = (int) (gMUpY * 100) / 100;
                                gAbsfy = (int) (gMUpY * 100) % 100 * 128 / 100;

                                bValidate = true;
                            } else {
                                bValidate = false;
                            }
                        } else {
                            bValidate = true;
                        }

                    } else if (((pBuff[2] & 0xF0) == 0x40)) {
                        bOID4 = false;
                        bValidate = true;
                    } else if (((pBuff[2] & 0xF0) == 0x80)) {
                        bOID4 = true;
                        bValidate = true;
                    } else if (((pBuff[2] & 0xf0) == 0xa0)) {
                        bOID4 = true;
                        if ((pBuff[2] & 0x04) == 0x04) //X正向移动计算
                            gAbsXM = gAbsX + ((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2);
                        else if ((pBuff[2] & 0x04) == 0) {
                            gAbsXM = gAbsX - (((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2));
                        }

                        gAbsfx = ((pBuff[3] & 0x03) << 5) + ((pBuff[4] & 0xf8) >> 3);

                        if ((pBuff[4] & 0x04) == 0x04) //Y正向移动计算
                            gAbsYM = gAbsY + ((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2);
                        else if ((pBuff[4] & 0x04) == 0)
                            gAbsYM = gAbsY - (((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2));

                        gAbsfy = ((pBuff[5] & 0x03) << 5) + ((pBuff[6] & 0xf8) >> 3);
                        sAngle = (short) (((pBuff[6] & 0x07) << 6) + ((pBuff[7] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[7] & 0x03) << 8) + (0xff & pBuff[8]));
                        uCounter = pBuff[9]; //计数

                        // The first 0xa0 move after a header captures the base for the
                        // near-previous-stroke test on the next down.
                        if (!gbAbsXYSet) {
                            gPreAbsX = gAbsX;
                            gPreAbsY = gAbsY;
                            gbAbsXYSet = true;
                        }

                        if (gPreStatus == "Pen Up" && uForce > 0) {    //当前是抬笔状态并且压力是正值时
                            BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                            return;
                        }

                        // Moves count only inside a stroke. Without an earlier down they are
                        // discarded.
                        bValidate = gbDownGot;

                        if (uForce == 0) {
                            // A negative result means the delta went below the base. The last good
                            // position is reused instead.
                            if (gAbsXM < 0 || gAbsYM < 0) {
                                gAbsXM = gPreCX;
                                gAbsYM = gPreCY;
                                gAbsfx = gPreCfx;
                                gAbsfy = gPreCfy;
                            }

                            gbPenUpGot = true;
                            gPenUpPtNo++;
                            // gPenUpPtNo is reset on each down. The first two zero-force points
                            // are still drawn as moves with force 1, and only the third ends the
                            // stroke.
                            if (gPenUpPtNo == 1 || gPenUpPtNo == 2) { // 前两个压力为0的点仍按移动处理
                                status = "Pen Move";
                                uForce = 1;
                            } else {
                                status = "Pen Up";
                            }
                        } else {    //压力点
                            if (gAbsXM < 0 || gAbsYM < 0) {
                                gAbsXM = gPreCX;
                                gAbsYM = gPreCY;
                                gAbsfx = gPreCfx;
                                gAbsfy = gPreCfy;
                            }
                            gPreCX = gAbsXM;
                            gPreCY = gAbsYM;    // 记录上一次xy
                            gPreCfx = gAbsfx;
                            gPreCfy = gAbsfy;

                            status = "Pen Move";
                        }
                    } else if (((pBuff[2] & 0xF0) == 0xb0) || ((pBuff[2] & 0xF0) == 0xe0)) {
                        bOID4 = true;
                        uCounter = pBuff[9]; //计数
                        sAngle = (short) (((pBuff[6] & 0x07) << 6) + ((pBuff[7] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[7] & 0x03) << 8) + (0xff & pBuff[8]));

                        if (uForce > 0) {
                            bValidate = false;
                        } else {
                            if (uForce == 0) {
                                gbPenUpGot = true;
                                gPenUpPtNo++;
                                status = "Pen Up";

                                // In this branch the up point is placed on the last filtered
                                // point, with no extrapolation.
                                gMUpX = gx2;
                                gMUpY = gy2;
                                gAbsXM = (int) (gMUpX * 100) / 100;
                                gAbsfx = (int) (gMUpX * 100) % 100 * 128 / 100;
                                gAbsYM = (int) (gMUpY * 100) / 100;
                                gAbsfy = (int) (gMUpY * 100) % 100 * 128 / 100;
                            }
                            bValidate = true;
                        }
                    } else {
                        bValidate = true;
                    }
                    break;
                default:
                    break;
            }
            BLELogUtil.d("PenData", "-------bValidate-------" + bValidate + "=====Force=====" + uForce + ",bOID4=========" + bOID4);
            if (bValidate) {
                dot.Counter = uCounter & 0xFF;
                dot.SectionID = gSID;
                dot.OwnerID = gOID;
                dot.BookID = gBID;
                dot.PageID = gPID;
                dot.x = gAbsXM;
                // Dot fractions are in hundredths, while the stored fractions are in 1/128. For
                // example, 64 becomes 50.
                dot.fx = gAbsfx * 100 / 128;
                dot.y = gAbsYM;
                dot.fy = gAbsfy * 100 / 128;
                dot.force = uForce;
                dot.angle = sAngle;

                switch (status) {
                    case "Pen Down": {
                        gPtPos = 0;
                        gMPrevCounter = -1;

                        gMCurCounter = uCounter & 0xFF;
                        gMCounter = uCounter & 0xFF;
                        // A down arrives while the previous stroke is still open, within 127 of
                        // the old base on both axes. The last sent packet is re-sent with force
                        // zero and the counter advanced, which closes that stroke first.
                        if (gbDownGot && !gbUpGot && Math.abs(gAbsX - gPreAbsX) < 127 && Math.abs(gAbsY - gPreAbsY) < 127) {
                            g_CompressData[11] = 0;
                            g_CompressData[12] = 0;
                            g_CompressData[0]++;
                            if (g_CompressData[0] > 246) {
                                g_CompressData[0] = 0;
                            }
                            penStrokeDot(g_CompressData, bUsbMode, bOID4);
                        }

                        // The first points of each stroke are held in gFirstDots and only emitted
                        // after validation. Here that buffer and its fly flags are reset.
                        gFirstDotsCnt = 0;
                        gFirstDotsCheckState = 0;
                        gbFirstDotsUp = false;

                        for (int i = 0; i < 5; i++)
                            gbFirstDotsFly[i] = false;

                        gFirstDots[0].Counter = uCounter & 0xFF;
                        BLELogUtil.e("\u8fdb\u6765\u7684Down\u6570\u636e", "\u5f53\u524d\u8ba1\u7b97\u51fa\u6765\u7684\u662f " + gFirstDots[0].Counter);
                        gFirstDots[0].x = gAbsXM;
                        gFirstDots[0].fx = gAbsfx;
                        gFirstDots[0].y = gAbsYM;
                        gFirstDots[0].fy = gAbsfy;
                        gFirstDots[0].force = uForce;
                        gFirstDots[0].angle = sAngle;
                        gFirstDots[0].timelong = systemTime;
                        gFirstDotsCnt++;

                        gbDownGot = true;
                        gbUpGot = false;
                        // Filter coordinates are floats: integer plus fraction/128. All three
                        // history slots start at the down point, so the first segment has length
                        // zero.
                        lastDownX = gx1 = gx2 = gAbsXM + gAbsfx / 128f;
                        lastDownY = gy1 = gy2 = gAbsYM + gAbsfy / 128f;

                        // gSPtX/gSPtY form a sliding window of up to four recent points. gSPtCnt
                        // is its fill level, and the checks below run on it.
                        gSPtCnt = 1;
                        gbPt3Remain = false;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;

                        gPreStatus = "Pen Down";
                        isNeedFiveCheck = false;
                    }
                    break;
                    case "Pen Move": {

                        gx1 = gx2;
                        gy1 = gy2;
                        gx2 = gAbsXM + gAbsfx / 128f;
                        gy2 = gAbsYM + gAbsfy / 128f;

                        // The length of the newest step picks the turn threshold: above 3.2 gives
                        // 60 degrees, above 1.6 gives 45, otherwise 30.
                        double moveLen = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1) * (gy2 - gy1));

                        gPtPos++;
                        gMCounter = uCounter & 0xFF;

                        gMPrevCounter = gMCurCounter;
                        gMCurCounter = uCounter & 0xFF;

                        // 计算笔迹点的 counter 的差
                        if (gMCurCounter > gMPrevCounter)
                            gMCounterDiff = gMCurCounter - gMPrevCounter;
                        else
                            gMCounterDiff = gMCurCounter + 247 - gMPrevCounter;
                        gMCounterDiff = 1;

                        // The tiny non-zero value keeps later ratios finite. Checks below compare
                        // against 1e-06 to recognise this substitute.
                        if (moveLen == 0) {
                            moveLen = 1e-06;
                        }

                        if (moveLen > 3.2) {    // 根据两点距离获得一个动态的角度阈值
                            gThresholdAngle = 60;
                        } else if (moveLen > 1.6) {
                            gThresholdAngle = 45;
                        } else {
                            gThresholdAngle = 30;
                        }
                        // When this flag is set, the new step is compared with the distance to
                        // window point 1. Depending on which is longer, either points 2–3 or
                        // points 0–1 of the first dots are marked fly, and the window is rebuilt
                        // from the kept pair.
                        if (isNeedFiveCheck) {
                            isNeedFiveCheck = false;
                            double dist1 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                            if (moveLen > dist1) {
                                gbFirstDotsFly[2] = true;
                                gbFirstDotsFly[3] = true;

                                gSPtCnt = 3;
                                gx1 = gSPtX[0];
                                gy1 = gSPtY[0];
                                gx2 = gSPtX[1];
                                gy2 = gSPtY[1];
                            } else {
                                gbFirstDotsFly[0] = true;
                                gbFirstDotsFly[1] = true;

                                gSPtX[0] = gSPtX[2];
                                gSPtY[0] = gSPtY[2];
                                gSPtX[1] = gSPtX[3];
                                gSPtY[1] = gSPtY[3];

                                gSPtCnt = 3;

                                gx1 = gSPtX[0];
                                gy1 = gSPtY[0];
                                gx2 = gSPtX[1];
                                gy2 = gSPtY[1];
                            }
                        }

                        gSPtCnt++;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;

                        // The first three moves after a down go into the first-dots buffer. The
                        // method returns early until four points are held, so nothing is emitted
                        // for them yet.
                        if (gPtPos <= 3) {
                            gFirstDots[gPtPos].Counter = uCounter & 0xFF;
                            gFirstDots[gPtPos].x = gAbsXM;
                            gFirstDots[gPtPos].fx = gAbsfx;
                            gFirstDots[gPtPos].y = gAbsYM;
                            gFirstDots[gPtPos].fy = gAbsfy;
                            gFirstDots[gPtPos].force = uForce;
                            gFirstDots[gPtPos].angle = sAngle;
                            gFirstDots[gPtPos].timelong = systemTime;

                            if (++gFirstDotsCnt != 4) {
                                BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", gFirstDotsCnt + " = gFirstDotsCnt != 4 / \u5f53\u524d\u88ab\u6392\u9664\u7684 / Counter  = " + (uCounter & 0xFF));
                                return;
                            }

                            gbFirstDotsUp = false;
                            gFirstDotsCheckState = 1;
                            CheckFirstPtValidate_SplitData_4P();
                            gbFirstDotsFly[3] = true;
                            if (isNeedFiveCheck) {
                                BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                return;
                            }
                        }

                        // This is the turn at window point 1. ratio compares the new step with the
                        // previous segment. A large ratio, often together with a sharp turn, is
                        // treated as a jump, and the point is dropped.
                        gAngleDiff[0] = AngleUtil.AngleDifferent(
                                AngleUtil.PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]),
                                AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
                        double len01 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
                        if (len01 == 0) {
                            len01 = 1e-06;
                        }
                        double len12 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
                        double len02 = Math.sqrt((gSPtX[2] - gSPtX[0]) * (gSPtX[2] - gSPtX[0]) + (gSPtY[2] - gSPtY[0]) * (gSPtY[2] - gSPtY[0]));
                        double step12 = len12 / gMCounterDiff;
                        if (step12 == 0) {
                            step12 = 1e-06;
                        }
                        double ratio = step12 / len01;

                        if ((gSPtCnt > 2 && gPtPos >= 3 && len02 > 1.4)
                                || (gSPtCnt > 2 && gPtPos >= 3 && ratio > 1.4 && len02 > 0.4) || gSPtCnt == 4) {
                            // With three points in the window, every return below drops the
                            // current point (it is never sent), and the window slides or is reset
                            // first.
                            if (gSPtCnt == 3) {
                                if ((ratio > 60 && len01 > 1e-06 && gAngleDiff[0] >= 20) || (ratio > 2E06 && len01 >= 1e-06)) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if ((ratio > 15 && len01 > 0.1 && gAngleDiff[0] >= 150)
                                        || (ratio > 30 && len01 > 0.05 && gAngleDiff[0] >= 150)) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if ((ratio > 20 && len01 > 0.1) || (ratio > 40 && len01 > 0.05)) {
                                    gx1 = gSPtX[0];
                                    gy1 = gSPtY[0];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gSPtCnt = 2;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if (gAngleDiff[0] >= gThresholdAngle) {
                                    // When the turn is sharp but the step is modest, the point is
                                    // kept aside as gPt3 and not sent now. It is sent later if
                                    // gbPt3Remain is set.
                                    if ((!(ratio * gMCounterDiff < gThresholdTimes) && !(step12 < gThresholdDist)) || step12 == 1e-06) {
                                        gSPtCnt = 2;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    gPt3Counter = uCounter;
                                    gPt3X = gAbsXM;
                                    gPt3fx = gAbsfx;
                                    gPt3Y = gAbsYM;
                                    gPt3fy = gAbsfy;
                                    gPt3Force = uForce;
                                    gPt3Angle = sAngle;
                                    gPt3TimeLong = systemTime;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if (!(ratio < gThresholdTimes) && !(step12 < gThresholdDist)) {
                                    gSPtCnt = 2;
                                    // The replacement point mirrors point 0 through point 1. For
                                    // example, (5,5) and (6,5) give (7,5). A negative coordinate
                                    // falls back to point 1.
                                    gSPtX[2] = gSPtX[1] * 2.0F - gSPtX[0];
                                    gSPtY[2] = gSPtY[1] * 2.0F - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if (ratio > gThresholdTimes * 2 && len01 > 0.3) {
                                    gSPtCnt = 2;
                                    gSPtX[2] = gSPtX[1] * 2.0F - gSPtX[0];
                                    gSPtY[2] = gSPtY[1] * 2.0F - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }
                                    gSPtX[0] = gSPtX[1];
                                    gSPtY[0] = gSPtY[1];
                                    gSPtX[1] = gSPtX[2];
                                    gSPtY[1] = gSPtY[2];
                                    gx2 = gSPtX[1];
                                    gy2 = gSPtY[1];
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if ((ratio <= gThresholdTimes && ratio >= 3.0 && len01 > 0.5) || ratio > gThresholdTimes + 2) {
                                    gPt3Counter = uCounter;
                                    gPt3X = gAbsXM;
                                    gPt3fx = gAbsfx;
                                    gPt3Y = gAbsYM;
                                    gPt3fy = gAbsfy;
                                    gPt3Force = uForce;
                                    gPt3Angle = sAngle;
                                    gPt3TimeLong = systemTime;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                gSPtX[0] = gSPtX[1];
                                gSPtY[0] = gSPtY[1];
                                gSPtX[1] = gSPtX[2];
                                gSPtY[1] = gSPtY[2];
                                gSPtCnt = 2;
                            } else if (gSPtCnt == 4) {
                                double prevSegLen = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0]) + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
                                if (prevSegLen == 0) {
                                    prevSegLen = 1e-06;
                                }
                                gAngleDiff[1] = AngleUtil.AngleDifferent(
                                        AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]),
                                        AngleUtil.PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));
                                double midSegLen = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
                                if (midSegLen == 0) {
                                    midSegLen = 1e-06;
                                }
                                double lastSegLen = Math.sqrt((gSPtX[3] - gSPtX[2]) * (gSPtX[3] - gSPtX[2]) + (gSPtY[3] - gSPtY[2]) * (gSPtY[3] - gSPtY[2]));
                                double lastStep = lastSegLen / gMCounterDiff;
                                if (lastStep == 0) {
                                    lastStep = 1e-06;
                                }
                                double segRatio = lastStep / midSegLen;

                                // A long middle segment followed by no movement is treated as a
                                // spike. The newest point is dropped and the window returns to
                                // three points.
                                if (midSegLen / prevSegLen > 4.0 && midSegLen > 0.5 && lastStep == 1e-06) {
                                    gSPtCnt = 3;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if ((segRatio > 60 && midSegLen > 1e-06 && gAngleDiff[1] >= 20) || (segRatio > 2E06 && midSegLen >= 1e-06)
                                        || (segRatio > 12 && midSegLen >= 0.1 && gAngleDiff[1] >= 56)) {
                                    gSPtCnt = 3;
                                    // This records a long jump. The up handling clears it again
                                    // once the stroke ends.
                                    gLongFlyState = 1;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                gLongFlyState = 0;
                                if ((segRatio > 15 && midSegLen > 0.1 && gAngleDiff[1] >= 150)
                                        || (segRatio > 30 && midSegLen > 0.05 && gAngleDiff[1] >= 150)) {
                                    gSPtCnt = 3;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if ((segRatio > 20 && midSegLen > 0.1) || (segRatio > 40 && midSegLen > 0.05)) {
                                    gSPtCnt = 3;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                if (gAngleDiff[1] >= gThresholdAngle) {
                                    double scaledRatio = segRatio * gMCounterDiff;
                                    if (!(scaledRatio < gThresholdTimes) && !(lastStep < gThresholdDist)) {
                                        gSPtCnt = 3;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    if (scaledRatio > 3.0 && lastStep > 1.5) {
                                        gSPtCnt = 3;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    if (scaledRatio > gThresholdTimes * 2 && midSegLen > 0.1) {
                                        gSPtCnt = 3;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    // The third point is replaced by a mirrored point. The window
                                    // then restarts from that point and the newest one.
                                    gbPt3Remain = false;
                                    gSPtX[2] = gSPtX[1] * 2.0F - gSPtX[0];
                                    gSPtY[2] = gSPtY[1] * 2.0F - gSPtY[0];
                                    if (gSPtX[2] < 0 || gSPtY[2] < 0) {
                                        gSPtX[2] = gSPtX[1];
                                        gSPtY[2] = gSPtY[1];
                                    }
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gSPtCnt = 2;
                                } else {
                                    if (!(segRatio < gThresholdTimes) && !(lastStep < gThresholdDist)) {
                                        gSPtCnt = 3;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    // The third point is kept. Setting this flag makes the held
                                    // gPt3 go out before the current point further below.
                                    gbPt3Remain = true;
                                    gSPtCnt = 2;
                                }
                            }
                        } else if (gSPtCnt == 3) {
                            gSPtX[0] = gSPtX[1];
                            gSPtY[0] = gSPtY[1];
                            gSPtX[1] = gSPtX[2];
                            gSPtY[1] = gSPtY[2];
                            gSPtCnt = 2;
                        }
                    }
                    break;
                    // Any up ends the stroke for the next-down test at the Pen Down branch.
                    case "Pen Up":
                        gbDownGot = false;
                        gPtPos++;

                        // gPtPos == 1 means the up came straight after the down. Points 2 and 3
                        // are marked fly, and only buffered points 0 and 1 can still be sent.
                        if (gPtPos == 1) {
                            gbUpGot = true;
                            gFirstDotsCheckState = 1;
                            gbFirstDotsFly[2] = true;
                            gbFirstDotsFly[3] = true;
                        } else {
                            if (gPtPos <= 3) {
                                gbUpGot = true;

                                gFirstDots[gPtPos].Counter = uCounter & 0xFF;
                                gFirstDots[gPtPos].x = gAbsXM;
                                gFirstDots[gPtPos].fx = gAbsfx;
                                gFirstDots[gPtPos].y = gAbsYM;
                                gFirstDots[gPtPos].fy = gAbsfy;
                                gFirstDots[gPtPos].force = uForce;
                                gFirstDots[gPtPos].angle = sAngle;
                                gFirstDots[gPtPos].timelong = systemTime;

                                gFirstDotsCheckState = 1;
                                gbFirstDotsUp = true;

                                gFirstDotsCnt++;

                                // Short strokes are validated on what exists: three buffered
                                // points use the 3-point check, and four use the 4-point check.
                                if (gFirstDotsCnt == 3) {
                                    CheckFirstPtValidate_SplitData();
                                } else if (gFirstDotsCnt == 4) {
                                    CheckFirstPtValidate_SplitData_4P();
                                }

                                gbFirstDotsFly[3] = true;
                            } else {
                                gbUpGot = true;
                                gUCounter = uCounter & 0xFF;
                                gx3 = gAbsXM + gAbsfx / 128f;    //笔抬起位置坐标
                                gy3 = gAbsYM + gAbsfy / 128f;    //笔抬起位置坐标

                                double penUpInterVal = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));

                                if (isNeedFiveCheck) {
                                    isNeedFiveCheck = false;
                                    double dist1 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                                    if (penUpInterVal > dist1) {
                                        gbFirstDotsFly[2] = true;
                                        gbFirstDotsFly[3] = true;

                                        gSPtCnt = 3;
                                        gx1 = gSPtX[0];
                                        gy1 = gSPtY[0];
                                        gx2 = gSPtX[1];
                                        gy2 = gSPtY[1];
                                    } else {
                                        gbFirstDotsFly[0] = true;
                                        gbFirstDotsFly[1] = true;

                                        gSPtX[0] = gSPtX[2];
                                        gSPtY[0] = gSPtY[2];
                                        gSPtX[1] = gSPtX[3];
                                        gSPtY[1] = gSPtY[3];

                                        gSPtCnt = 3;

                                        gx1 = gSPtX[0];
                                        gy1 = gSPtY[0];
                                        gx2 = gSPtX[1];
                                        gy2 = gSPtY[1];
                                    }
                                }

                                // Only an up landing more than 1.5 away is tested for a turn
                                // against the three-point window.
                                if ((gSPtCnt == 3) && (penUpInterVal > 1.5)) {
                                    gSPtX[3] = gx3;
                                    gSPtY[3] = gy3;
                                    gAngleDiff[1] = AngleUtil.AngleDifferent(
                                            AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]),
                                            AngleUtil.PointsAngle(gSPtX[2], gSPtY[2], gSPtX[3], gSPtY[3]));

                                    if (gAngleDiff[1] >= gThresholdAngle) {
                                        gx1 = gSPtX[0];
                                        gy1 = gSPtY[0];
                                        gx2 = gSPtX[1];
                                        gy2 = gSPtY[1];

                                        gbPt3Remain = false;

                                        gSPtX[0] = gSPtX[1];
                                        gSPtY[0] = gSPtY[1];
                                        gSPtX[1] = gSPtX[3];
                                        gSPtY[1] = gSPtY[3];
                                    } else {    // 保留节点
                                        gSPtX[0] = gSPtX[2];
                                        gSPtY[0] = gSPtY[2];
                                        gSPtX[1] = gSPtX[3];
                                        gSPtY[1] = gSPtY[3];
                                        gbPt3Remain = true;
                                    }
                                }

                                if (((gSPtCnt == 3) && (!gbPt3Remain)) || (gLongFlyState == 1)) {
                                    gLongFlyState = 0;
                                }
                                int ptAngle1 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gx1, gy1, gx2, gy2), AngleUtil.PointsAngle(gx1, gy1, gx3, gy3));
                                double moveLen = Math.sqrt((gx2 - gx1) * (gx2 - gx1) +
                                        (gy2 - gy1) * (gy2 - gy1));
                                if (moveLen == 0) {
                                    moveLen = 1e-06;
                                }
                                double moveLen1 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) +
                                        (gy3 - gy2) * (gy3 - gy2));
                                if (moveLen1 == 0) {
                                    moveLen1 = 1e-06;
                                }
                                int interVal = gUCounter - gMCounter;
                                // speed is the up segment divided by the previous segment. For
                                // example, 3.0 over 0.2 gives 15.
                                double speed = moveLen1 / 1 / moveLen;

                                // When both segments are zero length, the up is placed at window
                                // point 1.
                                if (moveLen == 1e-06 && moveLen1 == 1e-06) {
                                    gMUpX = gSPtX[1];
                                    gMUpY = gSPtY[1];
                                    gAbsXM = (int) (gMUpX * 100) / 100;
                                    gAbsfx = (int) (gMUpX * 100) % 100 * 128 / 100;
                                    gAbsYM = (int) (gMUpY * 100) / 100;
                                    gAbsfy = (int) (gMUpY * 100) % 100 * 128 / 100;
                                }
                                // An up far out of line with recent motion is replaced by the
                                // linear extrapolation of the last segment. Negative results fall
                                // back to the last point.
                                if ((speed > 15 && ptAngle1 < 30 && moveLen > 0.1 && moveLen1 > 1.5)
                                        || (speed > 6 && ptAngle1 < gThresholdAngle && moveLen1 > 3)
                                        || (speed > 15 && moveLen > 0.1 && moveLen1 > 3)
                                        || (speed > 100 && moveLen > 0.01 && moveLen < 0.1 && moveLen1 > 3)) {
                                    gMUpX = (2 * gx2 - gx1);
                                    gMUpY = (2 * gy2 - gy1);
                                    if (gMUpX < 0 || gMUpY < 0) {
                                        gMUpX = gx2;
                                        gMUpY = gy2;
                                    }
                                    gAbsXM = (int) (gMUpX * 100) / 100;
                                    gAbsfx = ((int) (gMUpX * 100) % 100) * 128 / 100;
                                    gAbsYM = (int) (gMUpY * 100) / 100;
                                    gAbsfy = ((int) (gMUpY * 100) % 100) * 128 / 100;
                                }
                                // A large turn at the up with a long final segment pins the up to
                                // the last filtered point. This runs after the extrapolation, so
                                // it takes precedence.
                                if (ptAngle1 >= gThresholdUpAngle && moveLen1 > 1.5) {
                                    gMUpX = gx2;
                                    gMUpY = gy2;
                                    gAbsXM = (int) (gMUpX * 100) / 100;
                                    gAbsfx = ((int) (gMUpX * 100) % 100) * 128 / 100;
                                    gAbsYM = (int) (gMUpY * 100) / 100;
                                    gAbsfy = ((int) (gMUpY * 100) % 100) * 128 / 100;
                                }

                                if (isNeedFiveCheck) {
                                    isNeedFiveCheck = false;
                                    double dist1 = Math.sqrt((gx2 - gSPtX[1]) * (gx2 - gSPtX[1]) + (gy2 - gSPtY[1]) * (gy2 - gSPtY[1]));
                                    if (penUpInterVal > dist1) {
                                        gbFirstDotsFly[2] = true;
                                        gbFirstDotsFly[3] = true;

                                        gSPtCnt = 3;
                                        gx1 = gSPtX[0];
                                        gy1 = gSPtY[0];
                                        gx2 = gSPtX[1];
                                        gy2 = gSPtY[1];
                                    } else {
                                        gbFirstDotsFly[0] = true;
                                        gbFirstDotsFly[1] = true;

                                        gSPtX[0] = gSPtX[2];
                                        gSPtY[0] = gSPtY[2];
                                        gSPtX[1] = gSPtX[3];
                                        gSPtY[1] = gSPtY[3];

                                        gSPtCnt = 3;

                                        gx1 = gSPtX[0];
                                        gy1 = gSPtY[0];
                                        gx2 = gSPtX[1];
                                        gy2 = gSPtY[1];
                                    }
                                }
                            }
                        }
                        break;
                }
                // State 0 means the first points are still unchecked, and nothing is sent. State 1
                // sends the buffered points not marked fly, in order, then moves to 2 so they go
                // out only once.
                if (gFirstDotsCheckState == 0) {
                    return;
                } else if (gFirstDotsCheckState == 1) {
                    int i;

                    for (i = 0; i < gFirstDotsCnt; i++) {
                        if (!gbFirstDotsFly[i]) {
                            int uTime = (int) (gFirstDots[i].timelong % 1000L);
                            long seconds = gFirstDots[i].timelong / 1000L;
                            // Section and book share one value, split over bytes 1 and 3. For
                            // example, section 1 and book 5 give 1029, which becomes bytes 4 and
                            // 5.
                            int section_book = gSID * 1024 + gBID;

                            g_CompressData[0] = (byte) gFirstDots[i].Counter;
                            g_CompressData[1] = (byte) (section_book / 256);
                            g_CompressData[2] = (byte) gOID;
                            g_CompressData[3] = (byte) (section_book % 256);
                            g_CompressData[4] = (byte) (gPID);

                            // Coordinates are little-endian pairs, low byte first, followed by the
                            // 1/128 fraction byte.
                            g_CompressData[5] = (byte) (gFirstDots[i].x % 256);
                            g_CompressData[6] = (byte) (gFirstDots[i].x / 256);
                            g_CompressData[7] = (byte) gFirstDots[i].fx;
                            g_CompressData[8] = (byte) (gFirstDots[i].y % 256);
                            g_CompressData[9] = (byte) (gFirstDots[i].y / 256);
                            g_CompressData[10] = (byte) gFirstDots[i].fy;

                            g_CompressData[11] = (byte) (gFirstDots[i].force % 256);
                            g_CompressData[12] = (byte) (gFirstDots[i].force / 256);

                            // Seconds take four little-endian bytes, and milliseconds take bytes
                            // 17 and 18.
                            g_CompressData[13] = (byte) (seconds % 256);
                            g_CompressData[14] = (byte) ((seconds / 256) % 256);
                            g_CompressData[15] = (byte) (((seconds / 256) / 256) % 256);
                            g_CompressData[16] = (byte) ((((seconds / 256) / 256) / 256) % 256);

                            g_CompressData[17] = (byte) (uTime % 256);
                            g_CompressData[18] = (byte) (uTime / 256);

                            g_CompressData[19] = (byte) (gFirstDots[i].angle % 256);
                            g_CompressData[20] = (byte) (gFirstDots[i].angle / 256);
                            gPreStatus = status;

                            penStrokeDot(g_CompressData, bUsbMode, bOID4);
                        }
                    }

                    gFirstDotsCheckState = 2;
                }

                // A held third point is sent as a move before the current point, so order along
                // the stroke is kept.
                if (gbPt3Remain) {
                    int uTime = (int) (gPt3TimeLong % 1000L);
                    long seconds = gPt3TimeLong / 1000L;
                    int section_book = gSID * 1024 + gBID;

                    g_CompressData[0] = gPt3Counter;
                    g_CompressData[1] = (byte) (section_book / 256);
                    g_CompressData[2] = (byte) gOID;
                    g_CompressData[3] = (byte) (section_book % 256);
                    g_CompressData[4] = (byte) (gPID);

                    g_CompressData[5] = (byte) (gPt3X % 256);
                    g_CompressData[6] = (byte) (gPt3X / 256);
                    g_CompressData[7] = (byte) gPt3fx;
                    g_CompressData[8] = (byte) (gPt3Y % 256);
                    g_CompressData[9] = (byte) (gPt3Y / 256);
                    g_CompressData[10] = (byte) gPt3fy;

                    g_CompressData[11] = (byte) (gPt3Force % 256);
                    g_CompressData[12] = (byte) (gPt3Force / 256);

                    g_CompressData[13] = (byte) (seconds % 256);
                    g_CompressData[14] = (byte) ((seconds / 256) % 256);
                    g_CompressData[15] = (byte) (((seconds / 256) / 256) % 256);
                    g_CompressData[16] = (byte) ((((seconds / 256) / 256) / 256) % 256);

                    g_CompressData[17] = (byte) (uTime % 256);
                    g_CompressData[18] = (byte) (uTime / 256);

                    g_CompressData[19] = (byte) (gPt3Angle % 256);
                    g_CompressData[20] = (byte) (gPt3Angle / 256);
                    gPreStatus = "Pen Move";
                    penStrokeDot(g_CompressData, bUsbMode, bOID4);
                    gbPt3Remain = false;
                }

                int uTime = (int) (systemTime % 1000L);
                long seconds = systemTime / 1000L;
                int section_book = gSID * 1024 + gBID;

                // The packet for the current point is always built and sent last, after any held
                // first points or third point.
                g_CompressData[0] = uCounter;
                g_CompressData[1] = (byte) (section_book / 256);
                g_CompressData[2] = (byte) gOID;
                g_CompressData[3] = (byte) (section_book % 256);
                g_CompressData[4] = (byte) gPID;

                g_CompressData[5] = (byte) (gAbsXM % 256);
                g_CompressData[6] = (byte) (gAbsXM / 256);
                g_CompressData[7] = (byte) gAbsfx;
                g_CompressData[8] = (byte) (gAbsYM % 256);
                g_CompressData[9] = (byte) (gAbsYM / 256);
                g_CompressData[10] = (byte) gAbsfy;

                g_CompressData[11] = (byte) (uForce % 256);
                g_CompressData[12] = (byte) (uForce / 256);

                g_CompressData[13] = (byte) (seconds % 256);
                g_CompressData[14] = (byte) ((seconds / 256) % 256);
                g_CompressData[15] = (byte) (((seconds / 256) / 256) % 256);
                g_CompressData[16] = (byte) ((((seconds / 256) / 256) / 256) % 256);

                g_CompressData[17] = (byte) (uTime % 256);
                g_CompressData[18] = (byte) (uTime / 256);

                g_CompressData[19] = (byte) (sAngle % 256);
                g_CompressData[20] = (byte) (sAngle / 256);
                // gPreStatus is set before each send. The 0xa0 branch reads it to drop forced
                // points after an up.
                gPreStatus = status;
                penStrokeDot(g_CompressData, bUsbMode, bOID4);
            }
        }
    }

    /**
     * Values ending in M are the current absolute position (base plus delta). gAbsX/gAbsY are the
     * header base, and the fraction fields are in 1/128.
     */
    private int gAbsXM, gAbsX, gAbsfx, gPreAbsX, gPreAbsY, gPreCX, gPreCY, gPreCfx, gPreCfy;
    private int gAbsYM, gAbsY, gAbsfy, gxOID, gyOID, gOID, gxSID, gySID, gSID, gBID, gxBID, gyBID;
    private int gPID, gxPID, gyPID, color;
    private String gPreStatus;
    private long firstTRCdiffTime, systemTime, lastUpTime;

    // 算法过滤后的点数据
    private int gPt3X, gPt3Y, gPt3fx, gPt3fy;
    /**
     * Stored as the raw signed counter byte. It is copied straight into byte 0 of the packet.
     */
    private byte gPt3Counter;
    private int gPt3Force;
    private int gPt3Angle;
    private long gPt3TimeLong;
    private boolean[] gbFirstDotsFly;
    private boolean gbFirstDotsUp;
    private Dot[] gFirstDots;

    private int gMPrevCounter;
    private int gMCurCounter;
    private int gMCounter;
    private int gMCounterDiff;
    private int gPtPos;
    /**
     * Only gThresholdAngle is assigned in this class. The others are read as set elsewhere.
     */
    private int gThresholdAngle, gThresholdUpAngle, gThresholdTimes, gThresholdDist; //阈值
    private int[] gAngleDiff;
    private int gLongFlyState; //长飞判断

}
