package com.midera.tqlpencomm.pen;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLELogUtil;

public class PenData {

    private int gMCounterDiff;
    private int gXYDataFormat;
    private boolean gbFirstDotsUp;
    private int g2ndAngle;
    private int gSPtCnt;
    private int gThresholdAngle;
    private int gThresholdTimes;
    private int gThresholdDist;
    private int[] gAngleDiff;
    private float[] gSPtX, gSPtY;
    private float[] pointX123, pointY123;
    private boolean[] gbFirstDotsFly;
    private Dot[] gFirstDots;

    /**
     * Judges whether any of the first three dots of a stroke is a stray "fly" point. It uses three
     * gaps: 0-1 (distance13), 1-2 (distance12) and 0-2 (distance23), plus the turn angle at dot 1.
     * Flags go to gbFirstDotsFly[0..2], and gSPtCnt is set to how many of gSPtX/gSPtY to keep.
     */
    private void CheckFirstPtValidate_SplitData() {
        int[] angles = new int[3];
        int i, angle013/*关于过滤的0点的角度*/;
        double distance13, distance12, distance23, localSPeed12, speed13;
        // Slot 3 is set before the loop and is never cleared here, so it stays true after every
        // call.
        gbFirstDotsFly[3] = true;
        for (i = 0; i < 3; i++) {//首先初始化相关变量
            // fx/fy are fractions in 1/128 units. For example, x=10 and fx=64 give 10.5.
            pointX123[i] = gFirstDots[i].x + (float) gFirstDots[i].fx / 128.0F;//pen coordinate value
            pointY123[i] = gFirstDots[i].y + (float) gFirstDots[i].fy / 128.0F;//same
            angles[i] = gFirstDots[i].angle;//这是3个画点的相关信息里的angle
            gbFirstDotsFly[i] = false;
        }
        // 0-1 与 1-2 两段的夹角差
        angle013 = AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
        g2ndAngle = AngleUtil.AngleDifferent(angle013, AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        // The counter wraps at 247. For example, Counter 2 after 245 gives (247+2-245)%247 = 4.
        int dCount = (247 + gFirstDots[1].Counter - gFirstDots[0].Counter) % 247;
        distance13 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0])
                + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        distance12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1])
                + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        distance23 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0])
                + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        // Zero gaps are raised to 1e-6 so the ratio tests below never divide by zero.
        if (distance13 == 0) {
            distance13 = 0.000001;
        }
        if (distance12 == 0) {
            distance12 = 0.000001;
        }
        if (distance23 == 0) {
            distance23 = 0.000001;
        }
        //过滤fly逻辑：距离过大不合理
        if ((distance13 / distance12 > 3 && distance23 / distance12 > 3 && g2ndAngle > 45 && distance12 > 0.08)
                || (distance13 / distance12 > 15 && distance23 / distance12 > 15 && distance12 > 0.08)) {
            // Only a triangle that is not degenerate, with a turn between 20 and 160 degrees, has
            // a usable 1-2 line. Any other case marks dot 0 as fly outright.
            if (!(pointX123[0] == pointX123[1] && pointX123[1] == pointX123[2])
                    && !(pointY123[0] == pointY123[1] && pointY123[1] == pointY123[2])
                    && !(pointX123[1] == pointX123[2] && pointY123[1] == pointY123[2])
                    && (g2ndAngle >= 20 && g2ndAngle <= 160)) {
                // 将0点沿X或Y方向移到1、2点所在的直线上
                double fLineN, fLineB, fX1, fY1;
                // A vertical 1-2 line gets a near-infinite slope so the line formula still works.
                if (pointX123[1] == pointX123[2]) {
                    fLineN = (pointY123[2] - pointY123[1]) / (double) 0.000001;
                } else {
                    fLineN = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                fLineB = pointY123[1] - fLineN * pointX123[1];
                fY1 = fLineN * pointX123[0] + fLineB;
                fX1 = (pointY123[0] - fLineB) / fLineN;
                // Dot 0 is moved along whichever axis gives the shorter shift onto the line. Only
                // one coordinate changes.
                if (Math.abs(pointX123[0] - fX1) > Math.abs(pointY123[0] - fY1)) {
                    gFirstDots[0].y = (int) fY1;
                    gFirstDots[0].fy = (int) (128 * (fY1 - gFirstDots[0].y));
                } else {
                    gFirstDots[0].x = (int) fX1;
                    gFirstDots[0].fx = (int) (128 * (fX1 - gFirstDots[0].x));
                }
                double movedDistance01 = Math.sqrt((pointX123[1] - (gFirstDots[0].x + (float) gFirstDots[0].fx / 128))
                        * (pointX123[1] - (gFirstDots[0].x + (float) gFirstDots[0].fx / 128))
                        + (pointY123[1] - (gFirstDots[0].y + (float) gFirstDots[0].fy / 128))
                        * (pointY123[1] - (gFirstDots[0].y + (float) gFirstDots[0].fy / 128)));
                // If dot 0 is still more than 3x the 1-2 gap from dot 1 after the move, it is
                // dropped anyway. The method returns here, so the dot-1 and dot-2 checks never run
                // on this path.
                if (movedDistance01 / distance12 > 3) {
                    gbFirstDotsFly[0] = true;
                }
                BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                return;
            } else {
                gbFirstDotsFly[0] = true;
            }
        }
        double dISpeed12 = distance12 / distance13;
        double dISpeed23 = distance23 / distance13;
        // This mirrors the dot-0 test: dot 2 lies far from both others compared with the 0-1 gap,
        // so dot 1 is the outlier.
        if ((distance12 / distance23 > 3 && distance13 / distance23 > 3 && g2ndAngle > 45)
                || (distance12 / distance23 > 15 && distance13 / distance23 > 15)) {
            gbFirstDotsFly[1] = true;
        }

        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
            angle013 = AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
            g2ndAngle = AngleUtil.AngleDifferent(angle013, AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            // A near reversal of more than 135 degrees blames whichever end segment is 3x longer.
            // Dot 1 is only dropped when the 0-2 gap is over 0.08.
            if (g2ndAngle > 135) {
                if (distance13 / distance12 > 3 && distance12 / distance23 > 3) {
                    gbFirstDotsFly[0] = true;
                } else {
                    if (distance12 / distance23 > 3 && distance13 / distance23 > 3) {
                        if (distance23 > 0.08){
                            gbFirstDotsFly[1] = true;
                        }
                    }
                }
            }
        }
        // Dot 2 is judged only once the pen is up, because a later dot cannot confirm it yet.
        if (((dISpeed12 > 3) && (dISpeed23 > 3) && (g2ndAngle > 45)
                || (dISpeed12 > 15) && (dISpeed23 > 15)) && gbFirstDotsUp) {
            gbFirstDotsFly[2] = true;
        }
        // Dropping dot 0 shifts dots 1 and 2 down one slot. If dot 1 is also flagged, the next
        // block overwrites slot 1 with slot 2 again.
        if (gbFirstDotsFly[0]) {
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtCnt = 2;
        }
        if (gbFirstDotsFly[1]) {
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtCnt = 2;
        }
        if (gbFirstDotsFly[2] && gbFirstDotsUp) {
            gSPtCnt = 2;
        }
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1] && !gbFirstDotsFly[2] && gbFirstDotsUp) {
            gSPtCnt = 3;
            gAngleDiff[0] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]), AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
            distance13 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0])
                    + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
            if (distance13 == 0) {
                distance13 = 0.000001;
            }
            distance12 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
            // This is a counter-based speed. gMCounterDiff must be nonzero, or the result becomes
            // Infinity or NaN.
            localSPeed12 = distance12 / gMCounterDiff;
            if (localSPeed12 == 0)
                localSPeed12 = 0.000001;
            speed13 = localSPeed12 / distance13;
            // On a gentle turn, dot 2 is still dropped when its speed reaches both thresholds, or
            // when its speed ratio exceeds twice gThresholdTimes and the 0-1 gap is over 0.1.
            if (gAngleDiff[0] < gThresholdAngle) {
                if (!(speed13 < gThresholdTimes) && !(localSPeed12 < gThresholdDist)) {
                    gbFirstDotsFly[2] = true;
                    gSPtCnt = 2;
                    BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                    return;
                }
                if (speed13 > (gThresholdTimes * 2) && distance13 > 0.1) {
                    gbFirstDotsFly[2] = true;
                    gSPtCnt = 2;
                    BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                    return;
                }
                gbFirstDotsFly[2] = false;
                gSPtCnt = 3;
            } else {
                gbFirstDotsFly[2] = true;
                gSPtCnt = 2;
            }
        }
    }

    /**
     * 处理笔点
     */
    private void penStrokeDot(byte[] buf, Boolean isTxDot, Boolean isCoordinate) {
        Dot mDot = new Dot();
        int w;
        // Bytes 1 and 3 form a 16-bit value. The top 6 bits are SectionID and the low 10 bits are
        // BookID. For example, 0x0C05 = 3077 gives section 3 and book 5.
        mDot.SectionID = ((buf[1] & 0xFF) * 256 + (buf[3] & 0xFF)) / 1024;
        mDot.OwnerID = (buf[2] & 0xFF);
        mDot.BookID = ((buf[1] & 0xFF) * 256 + (buf[3] & 0xFF)) % 1024;
        mDot.Counter = (buf[0] & 0xFF);
        mDot.PageID = (buf[4] & 0xFF);
        mDot.x = (buf[5] & 0xFF) + ((buf[6] & 0xFF) * 256);
        // The fraction byte is rescaled to 0..99. For example, 255 gives 199, since the division
        // is integer division.
        mDot.fx = ((buf[7] & 0xFF) * 100) / 128;
        mDot.y = ((buf[8] & 0xFF)) + ((buf[9] & 0xFF) * 256);
        mDot.fy = ((buf[10] & 0xFF) * 100) / 128;
        mDot.force = (buf[12] & 0xFF);
        mDot.force <<= 8;
        mDot.force += buf[11] & 0xFF;
        // The angle is little-endian across bytes 19 and 20. The mask keeps the sign of byte 20
        // out of the value.
        mDot.angle = ((buf[19] & 0xFF) | (buf[20] << 8 & 0xFF00));
        if (mDot.PageID < 0 || mDot.BookID < 0) {
            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;//不处理小于0的ID
        }
        if (gXYDataFormat == 0 || gXYDataFormat == 2) {
            // In formats 0 and 2, book and page are folded into one global grid. Each page is 221
            // wide and 217 tall, with 74 pages per row.
            w = mDot.PageID + mDot.BookID * 256;
            mDot.y = (w / 74) * 217 + mDot.y;
            mDot.x = (w % 74) * 221 + mDot.x;
            mDot.BookID = 0;
            mDot.PageID = 0;
            if (gXYDataFormat == 2) {
                // Format 2 re-splits the grid into cells 315 by 309, with 52 cells per row, and
                // recomputes book and page from the cell index.
                int l = 52 * (mDot.y / 309) + mDot.x / 315;
                mDot.BookID = l / 256;
                mDot.PageID = l % 256;
                mDot.x = mDot.x % 315;
                mDot.y = mDot.y % 309;
            }
        }
        // Bytes 13 to 16 hold seconds and bytes 17 to 18 hold milliseconds, so timelong ends up in
        // milliseconds.
        mDot.timelong = (long) (buf[13] & 0xFF) + ((buf[14] & 0xFF) << 8) + ((buf[15] & 0xFF) << 16) + ((buf[16] & 0xFF) << 24);
        mDot.timelong *= 1000;
        mDot.timelong += (buf[17] & 0xFF) + ((buf[18] & 0xFF) << 8);
        mDot.force = PenUtils.outputForce(PenUtils.mPenSensitivity, mDot.force);
        if (mDot.fy == 99 && mDot.force > 0) {
        }
    }


}
