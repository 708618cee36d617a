/*
 * Turns raw pen packets into Dot records and hands each one to the TQLPenSignal listener, either
 * as soon as it is decoded or after a chain of cleaning and smoothing stages. analysisDot decodes
 * either a two-half down packet or a delta-coded move/up packet. angleCorrect then shifts the
 * point by a pen-tilt offset, and SetDot either forwards it or feeds sendMyLastDot, srcDot,
 * SetRemoveSurplus, SetInvalidDot, the check methods, SetlinearSmooth3Dot and setCallBackFunDot in
 * turn. Most stages keep their own sliding-window list on the shared singleton, so a stroke's dots
 * must arrive in order, and each stage flushes when a PEN_UP reaches it. Move and up packets are
 * decoded relative to the last completed down packet.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLELogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 数据处理服务类
 */
public class PenDataV2 {

    /**
     * Besides tagging log lines, this string constant serves as the lock object in getInstance.
     */
    private static final String TAG = "PenDataV2";
    private double gAngleOffx = 0;//角度补偿量x  点到圆心的距离offx
    private double gAngleOffy = 0;//角度补偿量y  点到圆心的距离offy
    /**
     * Angle the current offsets were computed from; gPAngle instead follows the angle while it
     * changes by less than 10 degrees per dot, which lets angleCorrect tell a steady turn from a
     * one-dot jump.
     */
    private int gCurAngle = 0;
    private int gPAngle = 0;

    /**
     * Window for the outlier stage, normally up to five dots; SetInvalidDot adds to it and the
     * check methods trim it back.
     */
    private List<Dot> dots = new ArrayList<>();
    /**
     * Dots that isOutlier has judged outliers in a row; a third one triggers a re-check of these
     * candidates.
     */
    private List<Dot> doubtDots = new ArrayList<>();
    //排除点实体
    private List<Dot> spotdots = new ArrayList<>();
    //平滑后的点实体
    private List<Dot> smooths = new ArrayList<>();
    //均值滤波后的点实体
    private List<Dot> linears = new ArrayList<>();
    private int dotCountNumber = 0;//点计数 0-246

    private TQLPenSignal penSignal;
    /**
     * Chooses in SetDot between direct delivery (false) and the filtering chain (true).
     */
    private boolean isSplitFiltration;

    private PenDataV2(){}

    /**
     * Lazily creates the one shared instance, checking again inside the lock so that two threads
     * racing here still create only one.
     */
    protected static PenDataV2 getInstance(){
        if(mPenData==null){
            synchronized (TAG){
                if(mPenData==null){
                    mPenData=new PenDataV2();
                }
            }
        }
        return mPenData;
    }

    private static PenDataV2 mPenData;

    /**
     * 是否需要本地分割滤波
     * @param split
     */
    public void setSplitFiltration(boolean split){
        isSplitFiltration=split;
    }

    /**
     * 接收滤波过的点实体处理
     * @param penSignal
     */
    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * 普通包数据解析
     *
     * @param data
     * @param isOnline
     */
    public void analysisDot(byte[] data, boolean isOnline) {
        // Only the first byte selects the decoder; packets starting with any other value are
        // dropped. Both paths run angleCorrect before SetDot.
        switch (data[0]) {
            case (byte) 0xFE:          // down
                // Null for the first half of a down packet; a dot appears only once the second
                // half has been combined with it.
                Dot dot = downAnalysis(data);
                if (dot != null) {
                    Dot odot = dot;
                    dot = angleCorrect(odot);
                    SetDot(dot, isOnline);
                }
                break;
            case (byte) 0xFC:          // move / up
                Dot odot = moveUpAnalysis(data);
                if (odot != null) {
                    odot = angleCorrect(odot);
                    SetDot(odot, isOnline);
                }
                break;
        }
    }


    /**
     * First half of a down packet, held until the matching second half arrives.
     */
    private byte[] down;
    //点分包使用-------------
    private boolean IsDownComplete;//点包 Down包和UP包是否配对

    //点分包使用 end-----------------

    /**
     * down包解析
     *
     * @param data
     * @return
     */
    private Dot downAnalysis(byte[] data) {
        Dot dot0 = null;
        if (data == null) return dot0;
        // The low nibble of data[1] numbers the half; each half carries eight payload bytes from
        // offset 2, so data needs at least ten bytes.
        if ((data[1] & 0x0F) == 0x01) {
            //第一包
            down = new byte[8];
            IsDownComplete = false;
            System.arraycopy(data, 2, down, 0, 8);
        } else if ((data[1] & 0x0F) == 0x02 && down != null) {
            //第二包
            byte[] data0 = new byte[8];
            System.arraycopy(data, 2, data0, 0, 8);
            // Gives the 16-byte down record. Clearing down afterwards means a repeated second half
            // without a new first half is ignored.
            byte[] dots = concat(down, data0);
            down = null;
            int linecnt, debugmode;
            // byteFetchBit counts bits from the most significant one, so (0,3) is the high nibble
            // and (4,7) the low nibble: for 0xA5 these give 10 and 5.
            linecnt = byteFetchBit(dots[0], 0, 3);
            debugmode = byteFetchBit(dots[0], 4, 7);
            int codeX_H = byteFetchBit(dots[1], 1, 7);
            byteFetchBit(dots[1], 1, 1);
            int codeX_M = (dots[2]) & 0xFF;
            int codeX_L = (dots[3]) & 0xFF;
            int codeY_H = byteFetchBit(dots[4], 7, 7);
            int fx = byteFetchBit(dots[4], 0, 6);
            int codeY_M1 = (dots[5]) & 0xFF;
            int codeY_M2 = (dots[6]) & 0xFF;
            int fy_H = byteFetchBit(dots[7], 6, 7);
            int codeY_L = byteFetchBit(dots[7], 0, 5);
            int angle_H = byteFetchBit(dots[8], 5, 7);
            int fy_L = byteFetchBit(dots[8], 0, 4);
            int force_H = byteFetchBit(dots[9], 6, 7);
            int angle_L = byteFetchBit(dots[9], 0, 5);
            int force_L = (dots[10]) & 0xFF;
            int Counter = (dots[11]) & 0xFF;
            int time0 = (dots[12]) & 0xFF;
            int time1 = (dots[13]) & 0xFF;
            int time2 = (dots[14]) & 0xFF;
            int time3 = (dots[15]) & 0xFF;

            // codeX_H has seven bits, so x is a 23-bit code; y is likewise assembled from 1+8+8+6
            // bits into 23 bits.
            int x = codeX_H << 16 | codeX_M << 8 | codeX_L;
            int y = codeY_M2 << 6 | (codeY_M1 << 14 | codeY_H << 22) | codeY_L;
            // fy is two high bits over five low bits (0-127), like the seven-bit fx; angle has
            // nine bits (0-511) and force ten (0-1023).
            int fy = fy_L | fy_H << 5;
            int angle = angle_H << 6 | angle_L;
            int force = force_H << 8 | force_L;
            // 时间为秒，低字节在前
            long time = (long) (time1 << 8 | (time3 << 24 | time2 << 16) | time0) * 1000;

            // x、y 的24位编码中同时包含 section/owner/book/page 信息
            byte[] xy = hexStringToByteArray(complement(Integer.toHexString(x), 6));
            // Padding to six hex digits yields exactly three bytes, which is always enough for a
            // 23-bit value: x = 0x1A2B becomes "001a2b" and xy is {0x00, 0x1A, 0x2B}.
            byte[] m_byte0 = hexStringToByteArray(complement(Integer.toHexString(y), 6));

            // Under the MSB-first numbering, (6,7) is the two lowest bits, (2,5) bits 2-5 counted
            // from the low end and (1,1) the second-highest bit; the highest bit is zero because
            // the code has only 23 bits.
            int book_xH = byteFetchBit(xy[0], 6, 7);
            int owner_L = byteFetchBit(xy[0], 2, 5);
            int section_L = byteFetchBit(xy[0], 1, 1);
            byteFetchBit(xy[0], 0, 0);
            int book_yH = byteFetchBit(m_byte0[0], 6, 7);
            int owner_H = byteFetchBit(m_byte0[0], 2, 5);
            int section_H = byteFetchBit(m_byte0[0], 1, 1);
            byteFetchBit(m_byte0[0], 0, 0);
            // Built from two single bits, so sectionid lies in 0-3; ownerid takes four bits from
            // each code, giving 0-255.
            int sectionid = section_L | section_H << 1;
            int ownerid = owner_L | owner_H << 4;

            int bookid;
            int pageid;
            switch (sectionid) {
                case 0:
                case 1:
                case 2: {
                    int x_H = byteFetchBit(xy[1], 7, 7);//byte1 bit 7
                    int page_L = byteFetchBit(xy[1], 3, 6);//byte1 bit 3-6
                    int book_xL = byteFetchBit(xy[1], 0, 2);//byte1 bit 0-2
                    int y_H = byteFetchBit(m_byte0[1], 7, 7);//byte1 bit 7
                    int page_H = byteFetchBit(m_byte0[1], 3, 6);//byte1 bit 3-6

                    // Five book bits come from each code, with the y side above the x side, giving
                    // a 10-bit bookid; pageid takes four bits from each code.
                    bookid = (book_yH << 3 | byteFetchBit(m_byte0[1], 0, 2)) << 5 | (book_xL | book_xH << 3);
                    pageid = page_L | page_H << 4;
                    // The page-local x and y keep nine bits each, one bit of byte 1 above the
                    // whole of byte 2, so 0-511.
                    x = xy[2] & 0xFF | x_H << 8;
                    y = y_H << 8 | m_byte0[2] & 0xFF;
                    break;
                }
                case 3: {
                    int x_H = byteFetchBit(xy[1], 7, 7);//byte1 bit 7
                    int page_L = byteFetchBit(xy[1], 3, 6);//byte1 bit 3-6
                    int book_xL = byteFetchBit(xy[1], 0, 2);//byte1 bit 0-2
                    int x_L = byteFetchBit(xy[2], 0, 7);//byte2 bit 0-7
                    int y_H = byteFetchBit(m_byte0[1], 7, 7);//byte1 bit 7
                    int page_H = byteFetchBit(m_byte0[1], 3, 6);//byte1 bit 3-6
                    int book_yL = byteFetchBit(m_byte0[1], 0, 2);//byte1 bit 0-2
                    int y_L = byteFetchBit(m_byte0[2], 0, 7);//byte2 bit 0-7

                    x = x_L | x_H << 8;
                    // Section 3 packs the book bits with shorter shifts than sections 0-2, while
                    // x, y and pageid come from the same positions.
                    bookid = (book_yH << 1 | book_yL) << 3 | (book_xL | book_xH << 1);
                    pageid = page_L | page_H << 4;
                    y = y_L | y_H << 8;
                    break;
                }
                default:
                    bookid = 0;
                    pageid = 0;
                    break;
            }

            dot0 = new Dot();
            dot0.type = Dot.DotType.PEN_DOWN;
            dot0.SectionID = sectionid;
            dot0.OwnerID = ownerid;
            dot0.BookID = bookid;
            dot0.PageID = pageid;
            dot0.x = x;
            // The seven-bit fractions are rescaled to hundredths: fx = 64 gives 64*100/128 = 50
            // and 127 gives 99, so fx and fy stay within 0-99.
            dot0.fx = fx * 100 / 128;
            dot0.y = y;
            dot0.fy = fy * 100 / 128;
            dot0.force = force;
            dot0.angle = angle;
            dot0.Counter = Counter;
            // The packet time is little-endian seconds, multiplied by 1000 into milliseconds and
            // shifted by a fixed millisecond offset.
            dot0.timelong = (time >= dot0.timelong ? time : dot0.timelong + 10) + 1262275200000L;
            // These fields mark the start of a new stroke. Move and up packets are decoded as
            // offsets from downDot, and only while IsDownComplete is true.
            handleDownTimestamp = new Date().getTime();
            // A separate copy is kept, so the angleCorrect later applied to dot0 does not move the
            // base that move deltas are added to.
            downDot = copyDot(dot0);
            IsDownComplete = true;
            // Restarts the zero-force countdown of moveUpAnalysis for the new stroke.
            lastforce = 0;
            upCount = 0;
        }

        return dot0;
    }

    private long handleDownTimestamp;
    private Dot downDot;
    private int upCount;
    private int lastforce = 0;

    /**
     * UP包和MOVE包解析,解析的过程中需要配合down包
     *
     * @param data
     * @return
     */
    private Dot moveUpAnalysis(byte[] data) {
        // Drops move and up packets that arrive before any down, between the two halves of a down,
        // or after the stroke's PEN_UP.
        if (downDot == null || !IsDownComplete) {
            return null;
        }

        Dot dot0 = null;
        // deltatime is added to downDot's running timelong, so each dot's time is the down time
        // plus all deltas so far.
        int deltatime = (data[1]) & 0xFF;
        int deltaxH = byteFetchBit(data[2], 6, 7);
        int deltaxVec = byteFetchBit(data[2], 5, 5);
        byteFetchBit(data[2], 4, 4);
        byteFetchBit(data[2], 0, 3);
        int fxH = byteFetchBit(data[3], 6, 7);
        int deltaxL = byteFetchBit(data[3], 0, 5);

        int deltayH = byteFetchBit(data[4], 6, 7);
        int deltayVec = byteFetchBit(data[4], 5, 5);
        int fxL = byteFetchBit(data[4], 0, 4);
        int fyH = byteFetchBit(data[5], 6, 7);
        int deltayL = byteFetchBit(data[5], 0, 5);
        int angleH = byteFetchBit(data[6], 5, 7);

        int fyL = byteFetchBit(data[6], 0, 4);
        int forceH = byteFetchBit(data[7], 6, 7);
        int angleL = byteFetchBit(data[7], 0, 5);
        int forceL = (data[8]) & 0xFF;
        int Counter = (data[9]) & 0xFF;

        // Each delta is an 8-bit magnitude, two high bits over six low bits; the separate Vec bit
        // gives its sign.
        int deltax = deltaxH << 6 | deltaxL;
        int fx = fxL | fxH << 5;
        int deltay = deltayL | deltayH << 6;
        int fy = fyL | fyH << 5;
        int angle = angleL | angleH << 6;
        int force = forceL | forceH << 8;

        dot0 = new Dot();
        dot0.SectionID = downDot.SectionID;
        dot0.OwnerID = downDot.OwnerID;
        dot0.BookID = downDot.BookID;
        dot0.PageID = downDot.PageID;
        // A Vec bit of 1 adds the delta and 0 subtracts it: deltax = 5 with Vec 0 and a down x of
        // 300 gives 295.
        dot0.x = downDot.x + (deltaxVec == 1 ? deltax : -deltax);
        dot0.fx = fx * 100 / 128;
        dot0.y = downDot.y + (deltayVec == 1 ? deltay : -deltay);
        dot0.fy = fy * 100 / 128;
        dot0.force = force;
        dot0.angle = angle;
        dot0.Counter = Counter;
        downDot.timelong += deltatime;
        dot0.timelong = downDot.timelong;
        // A zero-force packet does not end the stroke at once. The first two become moves at half
        // the previous force and only the third becomes PEN_UP: after a force of 200 the sequence
        // is 100, 50, then PEN_UP with force 0, which also clears IsDownComplete.
        if (dot0.force == 0) {
            dot0.type = Dot.DotType.PEN_MOVE;
            if (++upCount < 3) {
                dot0.force = lastforce / 2;
                dot0.type = Dot.DotType.PEN_MOVE;
            } else {
                dot0.type = Dot.DotType.PEN_UP;
                IsDownComplete = false;
                upCount = 0;
            }
        } else {
            // Any nonzero force resets the countdown, so isolated zero readings inside a stroke
            // are bridged.
            dot0.type = Dot.DotType.PEN_MOVE;
            upCount = 0;
        }
        // sendMyLastDot also writes lastforce, so the halving can start from a value set there.
        lastforce = dot0.force;
        return dot0;
    }

    /**
     * 修正角度偏移
     *
     * @param dot
     * @return
     */
    public Dot angleCorrect(Dot dot) {
        // Tilt correction applies only to these pen types; for all others the dot passes
        // unchanged, apart from ab_x and ab_y being filled in below.
        if (PenUtils.penDotType == 1 || PenUtils.penDotType == 2
                || PenUtils.penDotType == 3 || PenUtils.penDotType == 35) {
            final int ANGLE_OFFSET_GAP = 10;
            final int ANGLE_JUMP_TH = 45;  //角度跳变门限
            final int ANGLE_JITTER_TH = 5;  //角度抖动门限

            if (dot.type == Dot.DotType.PEN_DOWN)  //笔下 清除角度累积
            {
                // A down resets the offsets to those for its own angle, so each stroke starts from
                // its initial tilt.
                gAngleOffx = angleToOffx(dot.angle);
                gAngleOffy = angleToOffy(dot.angle);
                gCurAngle = dot.angle;
                gPAngle = gCurAngle;
            } else {
                // angleoff compares against the angle the offsets came from, angleoffp against the
                // tracked angle; angleDifferent keeps both within 0-180.
                int angleoff = angleDifferent(dot.angle, gCurAngle);
                int angleoffp = angleDifferent(dot.angle, gPAngle);
                // Offsets are rebuilt only when the angle is over 45 from the applied one yet
                // within 5 of the tracked one. A slow drift therefore eventually moves the
                // offsets, while a one-dot spike does not.
                if ((angleoff > ANGLE_JUMP_TH) && (angleoffp < ANGLE_JITTER_TH)) //突变角度 快速补偿
                {
                    gAngleOffx = angleToOffx(dot.angle);
                    gAngleOffy = angleToOffy(dot.angle);
                    gCurAngle = dot.angle;
                }
                // The tracked angle follows only steps under 10; a larger single step leaves it in
                // place.
                if (angleoffp < ANGLE_OFFSET_GAP) {
                    gPAngle = dot.angle;
                }
            }

            // Splits the offset into whole units and hundredths. 2.37 gives offx 2 and offfx 37;
            // -1.5 gives offx -1, because the cast truncates toward zero, and offfx -50.
            int offx = (int) (gAngleOffx);
            double fx = (float) offx;
            int offy = (int) (gAngleOffy);
            double fy = (float) offy;

            int offfx = (((int) ((gAngleOffx - fx) * 100)));
            int offfy = (((int) ((gAngleOffy - fy) * 100)));

            dot.x = dot.x - offx;
            dot.fx = dot.fx - offfx;
            //偏移后对分数部分处理。
            if (dot.fx < 0) {
                // Borrows one unit when the fraction goes negative: x 100, fx 20 with offsets 2
                // and 37 gives x 98, fx -17, then fx 83 and x 97. Only on a borrow is x clamped at
                // 0.
                dot.fx = dot.fx + 100;
                dot.x--;
                if (dot.x < 0) {
                    dot.x = 0;
                }
            } else if (dot.fx >= 100) {
                dot.fx = dot.fx - 100;
                // Carries a fraction of 100 or more into x, which needs a negative offset.
                dot.x++;
            }
            dot.y = dot.y - offy;
            dot.fy = dot.fy - offfy;
            if (dot.fy < 0) {
                dot.fy = dot.fy + 100;
                dot.y--;
                if (dot.y < 0) {
                    dot.y = 0;
                }
            } else if (dot.fy >= 100) {
                dot.fy = dot.fy - 100;
                dot.y++;
            }

        }
        // Combines the whole and hundredth parts into one float, so x 97, fx 83 gives 97.83; the
        // filter stages compare these values.
        dot.ab_x = (float) dot.x + (dot.fx / 100.0f);
        dot.ab_y = (float) dot.y + (dot.fy / 100.0f);
        return dot;
    }

    /**
     * Set when a flagged down is withheld in sendMyLastDot, so that the next accepted dot is
     * promoted to PEN_DOWN.
     */
    private boolean ISdownDot;
    /**
     * One-dot delay buffer of sendMyLastDot; null between strokes.
     */
    private Dot lastdot;

    /**
     * When test output is enabled, it receives every dot before filtering, in addition to the
     * normal path.
     */
    public void SetDot(Dot dot, boolean isOnline) {
        BLELogUtil.i(" SetDot ", "当前解析完数据的  dot = " + dot.toString());
        if(Constants.openTestDot)sendPointDotNDK(dot, isOnline);
        // With split filtration off, dots go out as decoded and corrected, keeping their packet
        // Counter.
        if(!isSplitFiltration) {
            sendDot(dot, isOnline);
        }else{
            sendMyLastDot(dot, isOnline);
        }
    }

    /**
     * 点数据进入平滑处理函数srcdot，同排除多余离群点函数SetRemoveSurplus,初步平滑处理函数SetInvalidDot,贝塞尔平滑函数SetlinearSmooth3Dot。
     *
     * @param dot
     */
    public void srcDot(Dot dot, boolean isOnline) {
        /**
         * 排除重复点
         */
        int size = spotdots.size();
        // Drops a dot equal to the last window entry in x, fx, y, fy and type.
        if (size> 0)
            try {
                if (dot.x != this.spotdots.get(size - 1).x ||
                        dot.fx != this.spotdots.get(size - 1).fx ||
                        dot.y != this.spotdots.get(size - 1).y ||
                        dot.fy != this.spotdots.get(size - 1).fy ||
                        dot.type != this.spotdots.get(size - 1).type) {
                } else {
                    return;
                }
            } catch (Exception e) {
                // If the comparison throws, the window is emptied and this dot starts a new one.
                BLELogUtil.e("排除重复点", "发生跳页 " + lastdot.toString());
                BLELogUtil.e("排除重复点", "发生跳页 " + dot.toString());
                spotdots.clear();
            }
        spotdots.add(dot);
        size++;
        // A PEN_UP flushes the window. With fewer than three dots, all go straight on; otherwise
        // one more outlier pass runs first. The window is then cleared for the next stroke.
        if (dot.type == Dot.DotType.PEN_UP)
        {
            if (size < 3) {
                for (int j = 0; j < size; j++) {
                    SetInvalidDot(spotdots.get(j), isOnline);
                }
            } else {
                // SetRemoveSurplus removes a dot, so mySize is read again afterwards.
                SetRemoveSurplus(size, isOnline);
                int mySize = spotdots.size();
                for (int i = 0; i < mySize; i++) {
                    SetInvalidDot(spotdots.get(i), isOnline);
                }
            }
            spotdots.clear();
        } else if (size >= 3) {
            // Every branch of SetRemoveSurplus removes exactly one dot, so outside a flush the
            // window is back to two dots after each call.
            SetRemoveSurplus(size, isOnline);
        }

    }

    /**
     * Holds one dot back so that, when a new PEN_DOWN arrives before an up, the held dot can
     * become the up of the previous stroke. Every path returns true.
     */
    private boolean sendMyLastDot(Dot dot, boolean isOnline){
        if (PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51
                || PenUtils.penDotType == 83 || PenUtils.penDotType == 115) {
            // For these pen types, a fraction of exactly 99 marks a dot as unusable. A flagged
            // down is replaced by promoting the next good dot, a flagged up turns the held dot
            // into the stroke's end, and flagged moves are dropped.
            if (dot.fy == 99 || dot.fx == 99) {
                if (dot.type == Dot.DotType.PEN_DOWN) {
                    ISdownDot = true;
                    return true;
                } else if (dot.type == Dot.DotType.PEN_UP) {
                    // The held dot becomes PEN_UP with force 0 and is flushed; the flagged up
                    // itself is not passed on.
                    lastdot.type = Dot.DotType.PEN_UP;
                    lastdot.force = 0;
                    srcDot(lastdot, isOnline);
                    lastdot = null;
                }
                return true;
            } else {
                if (ISdownDot) {
                    dot.type = Dot.DotType.PEN_DOWN;
                    ISdownDot = false;
                }
            }
        }
        // The first down after an empty buffer is only held. A down arriving while a non-up dot is
        // held closes the previous stroke by marking that dot PEN_UP with force 0.
        if (dot.type == Dot.DotType.PEN_DOWN) {
            if (lastdot == null) {
                lastdot = dot;
                return true;
            } else if (lastdot.type != Dot.DotType.PEN_UP) {
                lastdot.type = Dot.DotType.PEN_UP;
                lastdot.force = 0;
            }
        }
        // Stores the held dot's force in the lastforce field that moveUpAnalysis also reads.
        if (this.lastdot.force != 0)
            lastforce = lastdot.force;

        // The held dot goes on and the new one takes its place; an incoming up is then sent as
        // well, so nothing stays buffered after a stroke.
        srcDot(this.lastdot, isOnline);
        this.lastdot = dot;

        if (dot.type == Dot.DotType.PEN_UP) {

            srcDot(dot, isOnline);
            this.lastdot = null;
        }
        return true;
    }

    /**
     * 排除无用的离群点，判断有两个离群点，则必定需要去除一个点，否则进入下一步有效点坐标处理
     *
     * @param size
     */
    private void SetRemoveSurplus(int size, boolean isOnline) {

        // Tests the three oldest window dots, per axis. x_side - x_side1 equals half the
        // difference between the first and second gap: gaps of 10 and 2 give 6 - 2 = 4.
        float x_side0 = Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x);//第0点与第1点x坐标差值的绝对值
        float x_side1 = Math.abs(spotdots.get(1).ab_x - spotdots.get(2).ab_x);//第1点与第2点x坐标差值的绝对值
        float x_side = (Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) + Math.abs(spotdots.get(1).ab_x - spotdots.get(2).ab_x)) / 2;//两段x差值的均值
        float y_side0 = Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y);
        float y_side1 = Math.abs(spotdots.get(1).ab_y - spotdots.get(2).ab_y);
        float y_side = (Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) + Math.abs(spotdots.get(1).ab_y - spotdots.get(2).ab_y)) / 2;

        // Handles a stroke start whose two gaps differ by more than 2*SurplusDis on one axis,
        // while on the other axis the first gap is under twice the second. Dot 0 is treated as a
        // jumped down point: it is dropped and dot 1 inherits PEN_DOWN.
        if (spotdots.get(0).type == Dot.DotType.PEN_DOWN && (((Math.abs(x_side - x_side1) > Constants.SurplusDis) && (Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) < Math.abs(spotdots.get(2).ab_y - spotdots.get(1).ab_y) * 2))//点跳超过阈值
                || ((Math.abs(y_side - y_side1) > Constants.SurplusDis) && (Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) < Math.abs(spotdots.get(2).ab_x - spotdots.get(1).ab_x) * 2)))) {
            //笔下点斜跳 去除
            Dot dot = spotdots.get(1);
            dot.type = Dot.DotType.PEN_DOWN;
            spotdots.set(1, dot);
            spotdots.remove(0);
            return;
        } else if (((Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) > Math.abs(spotdots.get(0).ab_x - spotdots.get(2).ab_x) * 2)
                && (Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) < Math.abs(spotdots.get(0).ab_y - spotdots.get(2).ab_y) * 2))
                || ((Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) > Math.abs(spotdots.get(0).ab_y - spotdots.get(2).ab_y) * 2) &&
                (Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) < Math.abs(spotdots.get(0).ab_x - spotdots.get(2).ab_x) * 2)))//中点偏离两端点斜率,增加范围限制，2倍
        {
            //笔中点偏移,斜率偏移，距离两端超过2点距离 去除
            spotdots.remove(1);
            // Reached when, on one axis but not the other, dot 1 lies more than twice as far from
            // dot 0 as dot 2 does; the middle dot is dropped.
            return;
        } else if (spotdots.get(2).type == Dot.DotType.PEN_UP && ((Math.abs(x_side - x_side0) > Constants.SurplusDis && Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) * 2 > Math.abs(spotdots.get(2).ab_y - spotdots.get(1).ab_y))
                || (Math.abs(y_side - y_side0) > Constants.SurplusDis && Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) * 2 > Math.abs(spotdots.get(2).ab_x - spotdots.get(1).ab_x)))) {
            //中点 斜跳 去除
            Dot dot = spotdots.get(1);
            // At a stroke end where the two gaps differ by more than 2*SurplusDis on one axis, and
            // on the other the first gap is over half the second, the stroke ends at dot 1 with
            // force 0 and the jumped up point is dropped.
            dot.force = 0;
            dot.type = Dot.DotType.PEN_UP;
            spotdots.set(1, dot);
            spotdots.remove(2);
            return;
        } else if (spotdots.get(2).type == Dot.DotType.PEN_UP) {
            // 笔抬前两段的夹角超过20度，则在中点结束
            float x0 = spotdots.get(0).ab_x;
            float y0 = spotdots.get(0).ab_y;
            float x1 = spotdots.get(1).ab_x;
            float y1 = spotdots.get(1).ab_y;
            float x2 = spotdots.get(2).ab_x;
            float y2 = spotdots.get(2).ab_y;
            float ax, ay, bx, by;
            ax = x1 - x0;
            ay = y1 - y0;
            bx = x2 - x1;
            by = y2 - y1;
            double aL = Math.sqrt(Math.pow(ax, 2.0) + Math.pow(ay, 2.0));
            double bL = Math.sqrt(Math.pow(bx, 2.0) + Math.pow(by, 2.0));
            double cosU = ((ax * bx + ay * by)) / (aL * bL);
            // Turn angle in degrees between segments 0-1 and 1-2: a = (1,0) and b = (0,1) give cos
            // 0, hence 90, so the stroke ends at dot 1. A zero-length segment yields NaN, which
            // fails the > 20 test and falls through.
            float U = (float) (Math.acos(cosU) * 180 / 3.1415926);
            if (U > 20) {
                Dot dot = spotdots.get(1);
                dot.force = 0;
                dot.type = Dot.DotType.PEN_UP;
                spotdots.set(1, dot);
                spotdots.remove(2);
                return;
            }
        }

        // With deviation filtering on, the case is treated as jitter and dot 1 is dropped when
        // dots 1 and 2 stay within SurplusDisMax of dot 0 along one axis and within SurplusDisMin
        // along the other.
        if (PenStatus.getInstance().isOpenDeviation && ((Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) < Constants.SurplusDisMax
                && Math.abs(spotdots.get(0).ab_x - spotdots.get(2).ab_x) < Constants.SurplusDisMax
                && Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) < Constants.SurplusDisMin
                && Math.abs(spotdots.get(0).ab_y - spotdots.get(2).ab_y) < Constants.SurplusDisMin)
                || (Math.abs(spotdots.get(0).ab_y - spotdots.get(1).ab_y) < Constants.SurplusDisMax
                && Math.abs(spotdots.get(0).ab_y - spotdots.get(2).ab_y) < Constants.SurplusDisMax
                && Math.abs(spotdots.get(0).ab_x - spotdots.get(1).ab_x) < Constants.SurplusDisMin
                && Math.abs(spotdots.get(0).ab_x - spotdots.get(2).ab_x) < Constants.SurplusDisMin))) {
            //小抖动，移除
            spotdots.remove(1);
            return;
        } else {
            //有效点，且满足斜率，发送，并移除
            SetInvalidDot(spotdots.get(0), isOnline);
            // Otherwise dot 0 is accepted: it is passed to SetInvalidDot and leaves the window.
            spotdots.remove(0);
        }

    }


    /**
     * 初步平滑处理点数据，同时去除无用点，判断是否需要补充点。斜率或者距离的离群点判断方法。
     *
     * @param dot
     */
    private void SetInvalidDot(Dot dot, boolean isOnline) {

        // checkdown handles the window while it still starts with the stroke's down, checksecond
        // once it has slid past it, and checkup on PEN_UP; before five dots nothing is judged.
        dots.add(dot);

        if (dot.type == Dot.DotType.PEN_UP)//该点为结束点，清空备选数据，重新赋值
        {
            // checkup must run before the clear, since it works on the collected dots.
            checkup(isOnline);
            dots.clear();
        } else if (dots.size() >= 5 && dots.get(0).type != Dot.DotType.PEN_DOWN) {//数据长度达到5，该数组第一个点不是笔下点
            checksecond(isOnline);
        } else if (dots.size() >= 5 && dots.get(0).type == Dot.DotType.PEN_DOWN) {//数据长度达到5，该数组第一个点是笔下点
            checkdown(isOnline);
        }
    }

    /**
     * Runs while the window still begins with a down. The first outlier found is removed, and if
     * it was the down the next dot inherits PEN_DOWN; nothing is sent that round. With no outlier,
     * all dots are sent and only the first is removed, so later checksecond calls only need to
     * send the newest dot.
     */
    private void checkdown(boolean isOnline) {
        int size1 = dots.size();
        for (int i = 0; i < size1; i++) {
            // isOutlier can itself remove dots from the window and append others, so the window
            // may have changed when it returns.
            if (isOutlier(i)) {
                if (dots.get(i).type == Dot.DotType.PEN_DOWN) {
                    Dot dot = dots.get(i + 1);
                    dot.type = Dot.DotType.PEN_DOWN;
                    dots.set(i + 1, dot);
                }
                dots.remove(i);
                return;
            }
        }
        size1 = dots.size();
        for (int i = 0; i < size1; i++) {
            Dot mdots = this.dots.get(i);
            SetlinearSmooth3Dot(mdots, isOnline);
        }
        dots.remove(0);
    }

    /**
     * Only the newest dot, index 4, is judged, because the older four have already been sent. An
     * outlier is dropped; otherwise the dot is sent and the oldest dot leaves the window.
     */
    private void checksecond(boolean isOnline) {
        if (isOutlier(4)) {
            dots.remove(4);
            return;
        }

        Dot dot = dots.get(4);
        SetlinearSmooth3Dot(dot, isOnline);
        dots.remove(0);
    }

    private void checkup(boolean isOnline) {
        // Past the stroke start, the newest dot is judged repeatedly while five or more remain,
        // and an outlying up marks dot 3 as PEN_UP with force 0 and sends it again as the end. A
        // window still starting with its down (a short stroke) is sent dot by dot, skipping
        // outliers.
        if (dots.get(0).type != Dot.DotType.PEN_DOWN) {
            while (dots.size() >= 5) {
                if (isOutlier(4)) {
                    if (dots.get(4).type == Dot.DotType.PEN_UP) {
                        Dot dot = dots.get(3);
                        dot.type = Dot.DotType.PEN_UP;
                        dot.force = 0;
                        SetlinearSmooth3Dot(dot, isOnline);
                    }
                    dots.remove(4);
                    continue;
                }

                Dot dot = dots.get(4);
                SetlinearSmooth3Dot(dot, isOnline);
                dots.remove(0);
            }
        } else {
            int size1 = dots.size();
            for (int i = 0; i < size1; i++) {
                if (!isOutlier(i)) {
                    Dot mdots = dots.get(i);
                    SetlinearSmooth3Dot(mdots, isOnline);
                } else {
                    // An outlying up hands its end role to the previous dot; an outlying down
                    // hands PEN_DOWN to the next dot unless it is the last one.
                    if (dots.get(i).type == Dot.DotType.PEN_UP) {
                        Dot dot = dots.get(i - 1);
                        dot.type = Dot.DotType.PEN_UP;
                        dot.force = 0;
                        SetlinearSmooth3Dot(dot, isOnline);
                    } else if (dots.get(i).type == Dot.DotType.PEN_DOWN) {
                        if (i == size1 - 1) return;
                        Dot dot = dots.get(i + 1);
                        dot.type = Dot.DotType.PEN_DOWN;
                        dots.set(i + 1, dot);
                    }
                }
            }
        }
    }

    /**
     * 计算贝塞尔点坐标。linears存储初步平滑的数据。
     *
     * @param dot
     */
    private void SetlinearSmooth3Dot(Dot dot, boolean isOnline) {
        // Buffers dots for Bezier smoothing until more than five are held or the stroke ends.
        linears.add(dot);

        if (linears.size() <= 5 && dot.type != Dot.DotType.PEN_UP) {

            return;
        }

        int x = 0;
        // Only a short stroke's end gets here with fewer than three dots; they go out unsmoothed
        // and the list is emptied, so the steps below find nothing to do.
        if (linears.size() < 3) {
            for (Dot dot1 : linears) {
                setCallBackFunDot(dot1, isOnline);
            }
            linears.clear();
        }


        // The smoothing pass is repeated JittelevelcoutMin/5 times (integer division), each over
        // all buffered dots.
        for (int i = 0; i < (Constants.JittelevelcoutMin / 5); i++) {
            draw_bezier_curves(linears.size() - 1, linears.size());
        }

        // Sends the oldest dots until at most JittelevelcoutMax/5 remain, leaving those for the
        // next round.
        while ((linears.size() > (Constants.JittelevelcoutMax / 5)) && (linears.size() != 0)) {
            setCallBackFunDot(linears.get(x), isOnline);
            linears.remove(x);
        }
        // At PEN_UP the rest are sent in order and the buffer is cleared.
        if (dot.type == Dot.DotType.PEN_UP) {
            for (int j = 0; j < linears.size(); j++) {

                setCallBackFunDot(linears.get(j), isOnline);

            }
            linears.clear();
        }
    }

    /**
     * 贝塞尔平滑函数处理
     *
     * @param n    bezier_nBits
     * @param size int
     */
    private void draw_bezier_curves(int n, int size) {

        // Replaces entries 0 to size-2 of linears with curve points at t = i/(size-1), and the
        // last entry keeps its position: with six dots, t runs 0, 0.2, 0.4, 0.6, 0.8. Each result
        // is written back before the next t is evaluated, so later points are computed from a list
        // whose earlier entries already hold curve points.
        if (linears != null && linears.size() != 0) {
            Dot bezier_point = null;
            float bezier_t_arry = 0.0f;
            int s_size = size - 1;
            float bezier_u = (float) (1.0 / (double) s_size);
            for (int i = 0; i < s_size; i++) {
                bezier_point = new Dot();
                bezier_interpolation_func(bezier_t_arry, n, bezier_point);
                bezier_t_arry += bezier_u;

                bezier_point.SectionID = linears.get(i).SectionID;
                bezier_point.OwnerID = linears.get(i).OwnerID;
                bezier_point.BookID = linears.get(i).BookID;
                bezier_point.PageID = linears.get(i).PageID;
                bezier_point.Counter = linears.get(i).Counter;
                bezier_point.force = linears.get(i).force;
                bezier_point.angle = linears.get(i).angle;

                // Splits the float back into whole units and hundredths, so 97.83 gives x 97 and
                // fx 83; metadata, time and type come from the entry being replaced.
                bezier_point.x = (int) bezier_point.ab_x;
                bezier_point.y = (int) bezier_point.ab_y;
                bezier_point.fx = (int) (100 * (bezier_point.ab_x - bezier_point.x));
                bezier_point.fy = (int) (100 * (bezier_point.ab_y - bezier_point.y));
                bezier_point.timelong = linears.get(i).timelong;
                bezier_point.type = linears.get(i).type;
                linears.set(i, bezier_point);
            }

        }
    }

    /**
     * 贝塞尔平滑算法，二项式系
     *
     * @param u    float
     * @param n    bezier_nBits
     * @param temp TemporaryCurves_PointData
     */
    private void bezier_interpolation_func(float u, int n, Dot temp) {
        // Evaluates the curve at u by repeated linear blending over the first n entries of
        // linears. Each round mixes neighbours with weights 1-u and u and leaves one point fewer,
        // until temp1[0] holds the result: for n = 5 the rounds give 4, 3, 2, then 1 point.
        int i, j, nCount;
        Dot[] temp1 = new Dot[10];
        // With n below 1, temp is left untouched.
        if (n < 1) return;
        nCount = n; //贝塞尔维数
        // 初始化
        for (i = 0; i < 10; i++) {
            temp1[i] = new Dot();
        }
        //从n维到一维计算
        //每固定一次n值，为一个维度，max(n)=max(temp1)
        for (i = 1; i < nCount; i++) {
            for (j = 0; j < (nCount - i); j++) {
                if (i == 1) //执行一次计算（1次n循环）
                {
                    temp1[j].ab_x = (float) ((1 - u) * linears.get(j).ab_x + u * linears.get(j + 1).ab_x);// 权值和原point值的结合
                    temp1[j].ab_y = (float) ((1 - u) * linears.get(j).ab_y + u * linears.get(j + 1).ab_y);
                    temp1[j].force = Double.valueOf((1 - u) * linears.get(j).force + u * linears.get(j + 1).force).intValue();
                } else {
                    temp1[j].ab_x = (float) ((1 - u) * temp1[j].ab_x + u * temp1[j + 1].ab_x);
                    temp1[j].ab_y = (float) ((1 - u) * temp1[j].ab_y + u * temp1[j + 1].ab_y);
                    temp1[j].force = Double.valueOf((1 - u) * linears.get(j).force + u * linears.get(j + 1).force).intValue();
                }
            }
        }
        temp.ab_x = temp1[0].ab_x;
        temp.ab_y = temp1[0].ab_y;
        temp.force = temp1[0].force;
    }

    /**
     * 离群点判断的方法，是否需要点补充。1.判断相邻点斜率或者距离与前后点的均值的大小关系确定这一点是否为离群点。
     * 2.如果下一点的数据不满足门限要求，则判定该离群点不处理（保留该数据），再开标致doubtDots,等待后两个点的判断
     *
     * @param i 数组中点下标
     * @return 是否为离群点
     */
    private boolean isOutlier(int i) {
        // The dot counts as an outlier when the window's mean coordinate with and without it
        // differs by more than InvalidDis, which nOIndexAverage has just recomputed.
        int size = dots.size();
        float[] average = new float[2];
        nOIndexAverage(size, i, average);
        boolean outliers = Math.abs(average[0] - average[1]) > Constants.InvalidDis;

        if (outliers) {
            // Outlier verdicts are collected. On the third, dot i is removed, positions 2-4 of the
            // window are tested again, and for each that passes, the matching entry of a list
            // built from the last two window dots and the three candidates is appended; the
            // verdict returned is then false.
            if (dots.size() >= 2)
                doubtDots.add(dots.get(i));
            if (doubtDots.size() >= 3) {
                dots.remove(i);
                List<Dot> dotss = new ArrayList<>();
                dotss.add(dots.get(dots.size() - 2));
                dotss.add(dots.get(dots.size() - 1));
                dotss.add(doubtDots.get(0));
                dotss.add(doubtDots.get(1));
                dotss.add(doubtDots.get(2));
                doubtDots.clear();
                for (int m = 2; m < 5; m++) {
                    if (!isOutlier(m))
                        dots.add(dotss.get(m));
                }
                doubtDots.clear();
                return false;
            }
        } else {
            // A non-outlier verdict discards the pending candidates.
            if (doubtDots.size() < 3) {
                doubtDots.clear();
            }
        }

        // A PEN_UP at the end of the window also discards them, so candidates do not carry past a
        // stroke end checked here.
        if (dots.get(dots.size() - 1).type == Dot.DotType.PEN_UP) {
            doubtDots.clear();
        }

        return outliers;
    }

    //该函数作用，计算同轴和跨轴的平均值与此坐标占比
    //average[0]为除第i点外的均值，average[1]为包含第i点的均值
    private void nOIndexAverage(int size, int i, float[] average) {
        // Coordinates are x+fx/100 and y+fy/100, averaged over the dots and then over both axes.
        // As a side effect it sets the shared Constants.InvalidDis to |average[0] - r| +
        // threshold/6, where r is half of x+y of dot 0, or of dot 1 when i is 0.
        float average_x = 0.0f;
        float average_y = 0.0f;
        for (int j = 0; j < size; j++) {
            if (j != i) {
                average_x += (dots.get(j).x + ((double) dots.get(j).fx / 100.0));
                average_y += (dots.get(j).y + ((double) dots.get(j).fy / 100.0));
            }


        }

        average[0] = (average_x / (size - 1) + average_y / (size - 1)) / 2;
        float lastaverage;
        if (i == 0)
            lastaverage = (float) (dots.get(1).x + ((double) dots.get(1).fx / 100.0) + dots.get(1).y + ((double) dots.get(1).fy / 100.0));
        else
            lastaverage = (float) (dots.get(0).x + ((double) dots.get(0).fx / 100.0) + dots.get(0).y + ((double) dots.get(0).fy / 100.0));

        lastaverage = lastaverage / 2;
        Constants.InvalidDis = (Math.abs(average[0] - lastaverage) + (Constants.threshold / 6.0f));

        float total_x = (float) (average_x + (dots.get(i).x + ((double) dots.get(i).fx / 100.0)));
        float total_y = (float) (average_y + (dots.get(i).y + ((double) dots.get(i).fy / 100.0)));
        // Example: for (10,10), (11,11), (12,12), (13,13), (30,30) with i = 4, average[0] is 11.5
        // and average[1] is 15.2, a difference of 3.7. With r = 10, InvalidDis is 1.5 +
        // threshold/6, so the last dot is an outlier when threshold/6 is below 2.2.
        average[1] = (total_x / size + total_y / size) / 2;
    }

    /**
     * 输入一个点坐标,其中包括sectionID,ownerID，bookID，pageID，x，y，fx，fy，force，笔尖状态，时间戳，
     *
     * @param dot
     */
    private void setCallBackFunDot(Dot dot, boolean isOnline) {
        // Last step of the filter chain: each sent dot gets a fresh Counter in place of the packet
        // counter.
        BLELogUtil.i("setCallBackFunDot", "输出数据 dot = " + dot.toString());
        // Counter values run 0-246: after 246 is assigned, the counter reads 247 and is reset, so
        // the next dot gets 0.
        dot.Counter = dotCountNumber++;
        if (dotCountNumber > 246)
            dotCountNumber = 0;
        sendDot(dot, isOnline);
    }

    private void sendDot(Dot dot, boolean isOnline){
        sendSDKDot(dot, isOnline);
    }

    private void sendPointDotNDK(Dot dot, boolean isOnline){
        TextDataUtil.getInstance().sendPointDotNDK(dot, isOnline);
    }

    /**
     * In test mode, dots go only to TextDataUtil. Otherwise online dots go to onReceiveDot and
     * offline ones to onReceiveOfflineStrokes, which requires setPenSignal to have been called.
     */
    private void sendSDKDot(Dot dot, boolean isOnline){
        if(Constants.openTestDot){
            TextDataUtil.getInstance().sendPointDotTest(dot, isOnline);
        }else {
            if (isOnline) {
                penSignal.onReceiveDot(dot);
            } else {
                penSignal.onReceiveOfflineStrokes(dot);

            }
        }
    }

    /**
     * 点分包功能使用函数
     *
     * @param a
     * @param b
     * @return byte[]
     */

    private byte[] concat(byte[] a, byte[] b) {
        // The result is a followed by b; for the two 8-byte halves this gives 16 bytes.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * 角度比较 取小
     *
     * @param angle0
     * @param angle1
     * @return 0-180
     */
    private int angleDifferent(int angle0, int angle1) {
        // Takes the shorter way round the circle: 350 and 10 differ by 340, reported as 20.
        int iMinus;
        iMinus = Math.abs(angle0 - angle1);
        if (iMinus > 180) {
            iMinus = 360 - iMinus;
        }
        return iMinus;
    }


    /**
     * Both offsets count bit positions from the most significant bit (0) to the least (7),
     * inclusive. The byte is shifted right by 7 - offset_smallend and masked to the field width:
     * for 0xA5 with (1,3), the shift of 4 gives 0xA and the 3-bit mask leaves 2.
     */
    private int byteFetchBit(byte b_in, int offset_bigend, int offset_smallend) {
        int a = b_in & 0xFF;
        int left = 7 - offset_smallend;
        a = a >> left;
        int right = (int) (Math.pow(2, offset_smallend - offset_bigend + 1) - 1);
        a &= right;

        return a;
    }

    /**
     * Left-pads with '0' up to len characters and returns longer input as is: ("1a2b", 6) gives
     * "001a2b".
     */
    public static String complement(String src, int len) {
        String rs = src;
        while (rs.length() < len) {
            rs = "0" + rs;
        }
        return rs;
    }

    /**
     * 把16进制字符串转换成字节数组
     *
     * @param hexString
     * @return byte[]
     */
    public static byte[] hexStringToByteArray(String hexString) {
        // Two hex digits make one byte, high digit first; an odd-length string gives len/2 bytes
        // and its last digit is ignored.
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len - 1; i = i + 2) {
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            bytes[i / 2] = (byte) ((toByte(hexString.charAt(i)) << 4) | toByte(hexString.charAt(i + 1)));
        }
        return bytes;
    }

    /**
     * Accepts upper- and lower-case hex digits; any other character throws a RuntimeException.
     */
    public static int toByte(char c) {
        if (c >= '0' && c <= '9') return (c - '0');
        if (c >= 'A' && c <= 'F') return (c - 'A' + 10);
        if (c >= 'a' && c <= 'f') return (c - 'a' + 10);

        throw new RuntimeException("Invalid hex char '" + c + "'");
    }

    /**
     * Tilt offset along y in position units: PENLEN_DISTANCE times the sine of the angle turned by
     * 180 degrees, negated and divided by the distance per unit from Constants. angleToOffx uses
     * the cosine without negation; angles above 359 wrap via % 360.
     */
    private double angleToOffy(int angle){
        return ((-1) * PenUtils.PENLEN_DISTANCE * Math.sin(((angle + 180) % 360) * Math.PI / 180) / Constants.getXdistPerunit());
    }

    private double angleToOffx(int angle){
        return ((PenUtils.PENLEN_DISTANCE * Math.cos(((angle + 180) % 360) * Math.PI / 180.0)) / Constants.getXdistPerunit());
    }

    /**
     * Builds a new Dot with the same field values, ab_x and ab_y included, so that changing one
     * object's fields leaves the other alone.
     */
    private Dot copyDot(Dot dot){
        Dot dot1 = new Dot(dot.Counter, dot.SectionID, dot.OwnerID, dot.BookID, dot.PageID,
                dot.timelong, dot.x, dot.y, dot.fx, dot.fy, dot.force, dot.angle, dot.type);
        dot1.ab_x = dot.ab_x;
        dot1.ab_y = dot.ab_y;
        return dot1;
    }

}
