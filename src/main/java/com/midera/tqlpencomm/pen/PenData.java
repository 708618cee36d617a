/*
 * Decodes raw pen packets into Dot records along two routes: Java decoders (split, and
 * splitFiltration with its stray-point filters) and a native decoder started by splitNdk, whose
 * callback ends in sendNdkDot. The Java decoders unpack position and movement packets into shared
 * fields: section, owner, book, page, whole coordinates with 1/128 fractions, force, angle and
 * time. They pack each kept point into the 21-byte g_CompressData layout, which penStrokeDot reads
 * back into a Dot with 1/100 fractions. A second chain, from sendCorrectDot through sendDot, the
 * setDown/setMove/setUp methods, the smoothing steps and sendPointDot, removes repeats, corrects
 * for pen angle, smooths, and hands dots to TQLPenSignal or the test listener. These methods share
 * fields on one singleton, so packets must arrive in stroke order: a down before its moves and its
 * up.
 */
package com.midera.tqlpencomm.pen;

import android.os.Looper;
import android.util.Log;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.filter.SmoothAlgorithm;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.ndk.NdkUtil;
import com.midera.tqlpencomm.ndk.ReceiveDotCallBack;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.DotFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Keeps all decoder and stroke state in fields. getInstance creates a single object, so the static
 * fields (firstDot, dotCounter, the native callbacks) and the instance fields together act as one
 * shared state for every caller.
 */
public class PenData {
    private static final String TAG = "PenData";
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * True from the first pressed dot that sendDot or setDownDot accepts until setUpDot or
     * sendPointDot handles a PEN_UP. sendDot uses it to tell a stroke's first dot from later ones,
     * and sendCorrectDot uses it to decide when to recompute the angle offset.
     */
    public static boolean firstDot;
    // 主动断线标记flag
    private boolean currentIsOnline;
    private TQLPenSignal penSignal;
    private OnTestDataListener onTestDataListener;
    private int color;
    private byte gPt3Counter;
    private int sendPageSize;
    /**
     * Absolute X and Y from the latest position packet. Movement packets carry signed offsets
     * against this base, not against the previous movement, so each one gives gAbsXM = gAbsX ±
     * offset.
     */
    private int gAbsX;
    private int gAbsY;
    /**
     * Coordinates of the current point in whole units. gAbsfx and gAbsfy hold the fractions in
     * 1/128 units, so X = gAbsXM + gAbsfx / 128; for example, 300 and 64 give 300.5.
     */
    private int gAbsXM;
    private int gAbsYM;
    private int gAbsfx;
    private int gAbsfy;
    private int gAbsYT;
    private int gAbsXT;
    private int gCurAngle = 0;
    private int gPAngle = 0;
    private double gAngleOffsetX;
    private double gAngleOffsetY;
    private int gMCounter;
    private int gBID;
    private int gOID;
    private int gSID;
    private boolean gbPenUpGot = false;
    private boolean gbPt3Remain = false;
    private int gMCounterDiff;
    /**
     * Packing buffer for one point; only bytes 0 to 20 are written. Byte 0 is the sequence or
     * counter; bytes 1 and 3 are the high and low bytes of section*1024 + book; 2 is the owner; 4
     * the page; 5-6 X little-endian; 7 its 1/128 fraction; 8-9 Y; 10 its fraction; 11-12 force;
     * 13-16 seconds; 17-18 milliseconds; 19-20 velocity or angle. penStrokeDot reads the same
     * layout.
     */
    private byte[] g_CompressData = new byte[62];
    /**
     * Turn in degrees at or above which a point counts as a corner. Every move in splitFiltration
     * resets it to 30, 45 or 60 from the length of the step just taken, so its value always
     * reflects the latest move.
     */
    private int gThresholdAngle = 30;
    /**
     * gThresholdTimes is how many times longer a new step may be than the step before it.
     * gThresholdDist is the step length in units. A turn exceeding both counts as a jump rather
     * than a corner.
     */
    private int gThresholdTimes = 6;
    private int gThresholdDist = 10;//拐点距离：重心移动
    private int gUCounter;
    private int gxPID;
    private int gyPID;
    private int g2ndAngle;
    /**
     * Turn angles of the point window: index 0 for the three-point tests, index 1 for the
     * four-point tests.
     */
    private int[] gAngleDiff = new int[2];
    private int pointZ;
    /**
     * The gPt3 fields hold a pending corner from splitFiltration. It is withheld when it arrives,
     * and packed and sent before a later point only when gbPt3Remain is set.
     */
    private int gPt3Angle;
    private int gPt3Force;
    private int gPt3X;
    private int gPt3Y;
    private int gPt3fx;
    private int gPt3fy;
    private int goxa;
    private int goxb;
    private int goya;
    private int goyb;
    private int gPreCfx;
    private int gPreCfy;
    private int gPreCY;
    private int gPreCX;


    /**
     * Computed pen-up position in float units, before it is split into gAbsXM/gAbsYM and 1/128
     * fractions through hundredths.
     */
    private float gMUpX;
    private float gMUpY;
    /**
     * gx1/gy1 is the previous accepted point, gx2/gy2 the current one, and gx3/gy3 the pen-up
     * point, all in float units (whole + fraction/128). Each move shifts gx2 into gx1 before
     * storing the new point, and every extrapolation here uses 2*gx2 - gx1.
     */
    private float gx1;
    private float gx2;
    private float gx3;
    private int gxBID;
    private int gxOID;
    private int gxSID;
    private float gy1;
    private float gy2;
    private float gy3;
    private int gyBID;
    private int gyOID;
    private int gySID;

    /**
     * Zero-force packets since the last pen down. In 0xa0 strokes the first two are reported as
     * moves with force 1 and the third as the pen up.
     */
    private int gPenUpPtNo = 0;
    private int ndkNumber;

    private int gMPrevCounter;
    private int gMCurCounter;
    private int gPreAbsX;
    private int gPreAbsY;
    private String gPreStatus;
    private long gPt3TimeLong;
    private long downSystemTime;
    /**
     * Static counter that setDotCounter stamps on every dot handed to TQLPenSignal, replacing the
     * pen's own counter.
     */
    private static int dotCounter;
    private int downDotIndex;
    /**
     * gSPtCnt is the number of valid entries in gSPtX/gSPtY, a sliding window of up to four recent
     * points. The jump tests in splitFiltration and both first-point checks read and rewrite it.
     */
    private int gSPtCnt;
    private float[] gSPtX = new float[4];
    private float[] gSPtY = new float[4];
    private int sendPenTypeInt;
    private boolean sendPenOffset;
    /**
     * Index of the current point within the stroke: 0 at pen down, increased on every move and on
     * the up.
     */
    private int gPtPos = 0;
    private float[] pointX123 = new float[5];
    private float[] pointY123 = new float[5];
    private float[] pointX123New = new float[5];
    private float[] pointY123New = new float[5];
    private boolean isChange;
    private boolean gbUpGot = false;
    private boolean gbDownGot = false;
    /**
     * Set to 1 when the four-point tests drop a point as a long jump; cleared on the next
     * long-stroke pen up or by the next four-point evaluation that passes that test.
     */
    private int gLongFlyState = 0;
    private boolean isDrawStoke;
    private int gCurPageID = -1;
    private int gCurBookID = -1;
    /**
     * First points of a stroke (the down and up to three more), held back until a first-point
     * check decides which are strays. gbFirstDotsFly marks points that must not be sent;
     * gFirstDotsCnt counts the filled slots.
     */
    private Dot[] gFirstDots = new Dot[5];
    private boolean[] gbFirstDotsFly = new boolean[5];
    private int gFirstDotsCnt = 0;
    /**
     * 0 while the first points are being collected, 1 when they are ready to send, 2 once they
     * have been sent for this stroke.
     */
    private int gFirstDotsCheckState = 0;
    private boolean gbFirstDotsUp = false;
    private int gThresholdUpAngle = 65;
    /**
     * Ratio limit for jumps. The four-point check compares distance ratios against it, and
     * optimizationMoveDot drops a dot more than five times this (40 units) from the previous one.
     */
    private double gFlyDist = 8;
    private float lastDownX = 0;
    private float lastDownY = 0;
    private boolean isNeedFiveCheck = false;
    private boolean gbAbsXYSet = false;
    private int gPID;
    /**
     * With 0 or 2, penStrokeDot remaps pages into one large coordinate plane; the initial 1 keeps
     * coordinates per page.
     */
    private int gXYDataFormat = 1;
    private long systemTime = 0;
    private boolean isMoveCumulative;
    private boolean isQueueHave;//是否队列还有数据
    /**
     * Window of up to three dots for threePointCenter. Each PEN_DOWN creates it anew, so moves
     * must follow a down.
     */
    private List<Dot> migrationDotQueue;//点的队列
    private List<Dot> migrationDotQueue2;//解压第二组队列
    private List<Dot> migrationDotQueue3;//解压第三组队列
    boolean isAlgorithm; // 滤波方式 true离线,false实时
    private boolean isSplitFiltration; // 是否分批滤波
    private long lastTime; // 收到数据系统时间
    private long lastDownTime = 0;
    private long lastUpTime = 0;
    private long currentDownSystemTime = 0;
    private boolean bOID4 = false;
    boolean bIsInvalid = false;

    private long firstTRCdiffTime = 0;//设备第一次端时间

    /**
     * lastDot is the most recent dot accepted in the stroke and oldLastDot the one before it. Jump
     * tests, pen-up snapping and midpoint insertion all measure against them, and sendNdkDot also
     * keeps them current.
     */
    private Dot lastDot = null;
    private Dot oldLastDot = null;
    private double lastDistence = 1;
    private double distence = 1;
    /**
     * Dots that sendCorrectDot has passed on in this stroke. sendDot compares it with downDotIndex
     * to tell the first, second and later dots apart, and sendPointDot resets it to 0 on a pen up.
     */
    private int CountDot = 0;
    public DotFilter dot_filterx = new DotFilter();
    public DotFilter dot_filtery = new DotFilter();

    /**
     * The last accepted dots; sendCorrectDot drops any new dot that repeats one of them.
     */
    private Queue<Dot> weightRemovalQueue = new LinkedList<Dot>();

    private Queue<Dot> weightRemovalQueue2 = new LinkedList<Dot>();//去重第二组队列
    /**
     * Step lengths between consecutive dots in the stroke. setMoveDot keeps the list near 20
     * entries, and getMoveDotQueueDits sums its tail for the slow-writing tests.
     */
    private List<Double> moveDotQueueDits = new ArrayList<Double>();
    /**
     * Up to 31 recent dots of the stroke. setUpDot replays them when the stroke ends with fewer
     * than four.
     */
    private List<Dot> cumulativeDot = new ArrayList<Dot>();

    /**
     * The last three dots for getAngleByThreeP, with index 0 the oldest. In split-filtration mode,
     * sendDot also parks a stroke's first two dots here.
     */
    private Dot[] gLastDot = new Dot[4];
    private boolean IsOpenOriginal = false;
    private int lastPenType = -1;
    private int lastPenCameraType = -1;
    /**
     * Position within the current stroke in original mode: 0 means the next dot is typed as a pen
     * down.
     */
    private int openOriginal;
    private static PenData mPenData;

    private PenCommAgent penCommAgent;
    private SmoothAlgorithm mSmoothAlgorithm1;
    private SmoothAlgorithm mSmoothAlgorithm2;
    private SmoothAlgorithm mSmoothAlgorithm3;
    private Random random = new Random();
    /**
     * Callbacks for the native decoder. Because they are static, setNdkPenType registers one only
     * while none exists.
     */
    private static ReceiveDotCallBack mReceiveDotCallBack;
    private static ReceiveDotCallBack mOriginalReceiveDotCallBack;

    // 第一组平滑结果交给三点重心处理
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean isOnline, boolean secondFlag) {
            // Only the first group's smoothed dots go on to three-point centroid processing,
            // together with the online flag. The second flag is not passed on.
            PenData.this.threePointCenter(dot, isOnline);
        }
    };
    /**
     * Dots passed to this callback, or to the next one, go no further.
     */
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback2 = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean isOnline, boolean secondFlag) {
        }
    };
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback3 = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean isOnline, boolean secondFlag) {
        }
    };


    /**
     * Creates the single instance lazily. The agent passed on the first call is kept, and later
     * arguments are ignored.
     */
    public static PenData getInstance(PenCommAgent penCommAgent) {
        if (mPenData == null) {
            synchronized ("PenData") {
                if (mPenData == null) mPenData = new PenData(penCommAgent);
            }
        }
        return mPenData;
    }

    /**
     * Fills gFirstDots with empty dots so splitFiltration can write their fields without null
     * checks.
     */
    private PenData(PenCommAgent penCommAgent) {
        mSmoothAlgorithm1 = new SmoothAlgorithm();
        mSmoothAlgorithm2 = new SmoothAlgorithm();
        mSmoothAlgorithm3 = new SmoothAlgorithm();
        this.penCommAgent = penCommAgent;
        for (int i = 0; i < 5; i++) {
            gFirstDots[i] = new Dot();
        }
    }

    /**
     * Must be set before any dot reaches sendSDKDot outside test mode, because sendSDKDot calls it
     * directly.
     */
    public void setPensignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * lastUpTime :time of the last received move packet
     * systemTime :time of the current packet
     */

    public synchronized void split(byte[] lpData, boolean isRealTime) {
        // Decodes one packet, updates the position state and, when a point should be reported,
        // packs it and passes it to penStrokeDot. Byte 0 picks the packet kind: 254 carries
        // pen-down or position data, 252 a movement. bValidate starts true, and branches clear it
        // for packets that only update state. type tells the packing step how to shift the gx/gy
        // history. Like splitFiltration, it locks the instance, so packets are handled one at a
        // time.
        String type = "";
        boolean bValidate = true;
        int Force = 0;
        int Velocity = 0;
        byte Seq = 0;
        isSplitFiltration = false;
        // Unsigned packet kind; & 0xff maps the signed byte into 0 to 255, so 0xFE compares equal
        // to 254.
        int status = lpData[0] & 0xff;
        switch (status) {
            case 254: {
                // Low nibble of byte 1: 2 is a pen-down packet, 1 a position packet, and any other
                // value is ignored.
                int type1 = lpData[1] & 0xf;
                switch (type1) {
                    case 2: {
                        // Adds the low five bits of the Y fraction; the position packet supplied
                        // the top two, so the fraction is complete only after both packets.
                        // Velocity is 9 bits and force 10 bits.
                        gAbsfy += (lpData[2] & 0xf8) >> 3;
                        Velocity = ((lpData[2] & 0x07) << 6) + ((lpData[3] & 0xfc) >> 2);
                        Force = ((lpData[3] & 0x03) << 8) + (lpData[4] & 0xff);
                        Seq = lpData[5];
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        // Bytes 6 to 9 form a little-endian 32-bit second count; the masks stop
                        // sign extension of each byte. Example: 0x10, 0, 0, 0 gives 16 s, so
                        // systemTime = 16000 ms + firstTRCdiffTime.
                        long t = (lpData[6] & 0xff) + ((lpData[7] << 8) & 0xff00) + ((lpData[8] << 16) & 0xff0000) + ((lpData[9] << 24) & 0xff000000L);
                        systemTime = t * 1000L + firstTRCdiffTime;
                        // Keeps times rising across strokes. A down not later than the last
                        // movement becomes that time + 8 ms: last movement 5000 and down 4990 give
                        // 5008.
                        if (systemTime <= lastUpTime) {
                            systemTime = lastUpTime + 8;
                        }
                        downSystemTime = System.currentTimeMillis();
                        type = "Pen Down";
                    }
                    break;
                    case 1: {
                        // The high nibble of byte 1 is the ink color.
                        color = (lpData[1] & 0xf0) >> 4;
                        BLELogUtil.d("PenData", "lpDcata[1]=" + lpData[1] + ",color=" + color);
                        // The high nibble of byte 2 selects the code layout. 0x60 holds a 14-bit X
                        // (6 bits of byte 4, then byte 5) and a 14-bit Y (byte 8, then 6 bits of
                        // byte 9), a 7-bit X fraction, and the top two bits of the Y fraction.
                        if ((lpData[2] & 0xf0) == 0x60) {
                            bOID4 = false;
                            gAbsX = ((lpData[4] & 0x3f) << 8) + (lpData[5] & 0xff);
                            gAbsfx = ((lpData[6] & 0xfe) >> 1);
                            gAbsY = ((lpData[8] & 0xff) << 6) + ((lpData[9] & 0xfc) >> 2);
                            gAbsfy = (lpData[9] & 0x03) << 5;

                            gAbsXM = gAbsX;
                            gAbsYM = gAbsY;
                            // A position packet only sets the base; no point is reported for it.
                            bValidate = false;
                        }
                        else if ((lpData[2] & 0xf0) == 0x40) {
                            bOID4 = false;
                        } else if ((lpData[2] & 0xf0) == 0x80) {
                            bOID4 = true;
                        } else if ((lpData[2] & 0xf0) == 0xa0) {
                            // 0xa0 layout: bit 0x08 of byte 2 sets bIsInvalid. The section, owner,
                            // book and page numbers are spread over bytes 3, 4, 6, 7 and 8.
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
                            // Owner is two 4-bit halves (0 to 255) and section two 1-bit halves (0
                            // to 3). Example: gxSID 1 and gySID 1 give section 3.
                            gOID = gxOID + gyOID * 16;
                            gSID = gxSID + 2 * gySID;
                            if (gSID == 0 || gSID == 1 || gSID == 2) {
                                // Section 1 with owner 200 or more: book is 3+3 bits (0 to 63),
                                // page 4+4 bits (0 to 255), and X and Y are 11 bits each.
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

                                    // Sections 0 to 2 with lower owners: book is 5+5 bits (0 to
                                    // 1023), page 4+4 bits, and X and Y are only 9 bits each.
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
                                // Section 3 uses the same bit layout as the section 2 high-owner
                                // case.
                                gxBID = lpData[3] & 0x03;
                                gyBID = (lpData[7] & 0x0c) >> 2;
                                gxPID = (lpData[4] & 0xf0) >> 4;
                                gyPID = ((lpData[7] & 0x03) << 2) + ((lpData[8] & 0xc0) >> 6);

                                gBID = gxBID + 4 * gyBID;
                                gPID = gxPID + 16 * gyPID;

                                gAbsX = ((lpData[4] & 0x0f) << 8) + (lpData[5] & 0xff);
                                gAbsY = ((lpData[8] & 0x3f) << 6) + ((lpData[9] & 0xfc) >> 2);
                            }
                            // The fraction bits sit in the same place in every layout. As with
                            // 0x60, the Y fraction still lacks the five low bits that the down
                            // packet adds.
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
                byte timeDelta = (byte) (lpData[1] & 0xff);
                // timeDelta is a signed byte, so this adds a delta from -128 to 127 ms.
                systemTime += timeDelta;
                // Every movement updates lastUpTime, so the next pen down is compared with the
                // last movement of the previous stroke.
                lastUpTime = systemTime;

                // Movement layout: bit 0x04 of byte 2 is the X sign, and the 8-bit magnitude is
                // two bits of byte 2 plus six of byte 3; Y uses bytes 4 and 5 the same way.
                // Example: byte 2 = 0x65 and byte 3 = 0x0C give +(64 + 3), so gAbsXM = gAbsX + 67.
                if ((lpData[2] & 0xf0) == 0x60) {
                    bOID4 = false;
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
                    Seq = lpData[9];
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                    // Only the first zero-force packet becomes "Pen Up". Later ones leave type
                    // empty, so the history is not shifted, but they are still packed and passed
                    // on.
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
                    // No coordinates are read here, so the packed point repeats the previous
                    // gAbsXM/gAbsYM, and type stays empty.
                    bOID4 = false;
                    Seq = lpData[9];
                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                } else if ((lpData[2] & 0xf0) == 0x40) {
                    bOID4 = false;
                } else if ((lpData[2] & 0xf0) == 0x80) {
                    bOID4 = true;
                } else if ((lpData[2] & 0xf0) == 0xa0) {
                    // Same offset layout as 0x60 plus the bIsInvalid bit; this branch also handles
                    // the zero-force tail of the stroke.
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
                    // Every zero-force packet here sets gbPenUpGot, so a later zero-force 0xb0
                    // packet takes the drop branch.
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
                    // 0xb0 packets carry no usable offset. Pressed ones are dropped, and one
                    // zero-force packet may stand in for the pen up.
                    bOID4 = true;
                    Seq = lpData[9];
                    Velocity = ((lpData[6] & 0x07) << 6) + ((lpData[7] & 0xfc) >> 2);
                    Force = ((lpData[7] & 0x03) << 8) + (lpData[8] & 0xff);
                    BLELogUtil.d("PenData", "-------2222 bValidate-------false=====Force=====" + Force + ",gbPenUpGot=========" + gbPenUpGot);

                    if (Force > 0) {
                        bValidate = false;
                    } else if (Force == 0) {
                        // Only when no up has been seen and exactly two zero-force points came
                        // before; otherwise the packet is dropped and counted.
                        if (gbPenUpGot == false && gPenUpPtNo == 2) {
                            gbPenUpGot = true;
                            type = "Pen Up";

                            // extrapolate the pen-up point from the last two points
                            gMUpX = 2 * gx2 - gx1;
                            gMUpY = 2 * gy2 - gy1;
                            // Splits the float into whole units and a 1/128 fraction via
                            // hundredths. Example: gx1 = 10.0 and gx2 = 10.625 give 11.25, so
                            // gAbsXM = 11 and gAbsfx = 25 * 128 / 100 = 32, which is 0.25 again.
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
        // Only packets still marked valid are packed and forwarded.
        if (bValidate) {
            switch (type) {
                case "Pen Down":
                    // A down sets gx1 and gx2 to the same point, so an extrapolation before any
                    // move stays on the down point.
                    gx2 = gAbsXM + gAbsfx / 128.0F;
                    gy2 = gAbsYM + gAbsfy / 128.0F;
                    gx1 = gx2;
                    gy1 = gy2;
                    break;
                case "Pen Move":
                    // Shifts the previous point back before storing the new one; the extrapolated
                    // 0xb0 pen up depends on these two values.
                    gx1 = gx2;
                    gy1 = gy2;
                    gx2 = gAbsXM + gAbsfx / 128.0F;
                    gy2 = gAbsYM + gAbsfy / 128.0F;
                    break;
                case "Pen Up":
                    BLELogUtil.d("PenData", "pen up is " + gAbsXM + ", " + gAbsfx + ", " + gAbsYM + ", " + gAbsfy);
                    // A pen up at exactly 0,0 leaves gx3/gy3 unchanged.
                    if (!(gAbsXM == 0 && gAbsYM == 0)) {
                        gx3 = gAbsXM + gAbsfx / (float) 128.0;
                        gy3 = gAbsYM + gAbsfy / (float) 128.0;
                    }
                    break;
            }
            // Splits the millisecond time into whole seconds and the remainder for bytes 13 to 18.
            int sysTime = (int) (systemTime % 1000);
            long t = systemTime / 1000;
            // Section and book share one value. Example: section 2 and book 5 give 2053, packed as
            // bytes 8 and 5, and penStrokeDot recovers 2053 / 1024 = 2 and 2053 % 1024 = 5. This
            // holds only while book stays below 1024.
            int blkID = gSID * 1024 + gBID;

            g_CompressData[0] = Seq;
            g_CompressData[1] = (byte) (blkID / 256);//section+blockID
            g_CompressData[2] = (byte) gOID;//oidcode
            g_CompressData[3] = (byte) (blkID % 256);//section+blockID
            g_CompressData[4] = (byte) gPID;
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
     * Returns true on the first call and whenever PenUtils reports a pen type or camera type
     * different from the stored pair, storing the new pair. Returns false when both are unchanged.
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

    // 笔迹最小粒度处理
    public void splitFiltration(byte[] pBuff, Boolean bUsbMode) {
        // Decodes a packet like split, but filters stray points before packing. It collects each
        // stroke's first points and runs a first-point check on them. It keeps a window of recent
        // points to catch jumps, and may hold back a corner, emit a synthetic pen up, or move the
        // pen-up position. Output happens after the status switch, in order: buffered first
        // points, then the pending corner, then the current point. Any early return sends nothing
        // for this packet.
        synchronized (this) {
            Dot dot = new Dot();
            isSplitFiltration = true;
            // Same packet kinds as split: 0xFE is pen-down or position, 0xFC a movement.
            int dotcode_packet_type = pBuff[0] & 0xff;
            byte uCounter = 0;
            short uForce = 0;
            short sAngle = 0;
            String status = "";
            boolean bValidate = false;

            switch (dotcode_packet_type) {
                case 0xFE:
                    int app_type = pBuff[1] & 0x0F;
                    if (app_type == 1) {
                        color = (pBuff[1] & 0xF0) >> 4;    //获取颜色

                        // Position packet: sets the base and reports nothing, because bValidate
                        // stays false.
                        if ((pBuff[2] & 0xF0) == 0x60) {
                            bOID4 = false;
                            gAbsX = (0x3F & pBuff[4]) * 256 + (0xFF & pBuff[5]);
                            gAbsfx = ((pBuff[6] & 0xFE) >> 1);

                            gAbsY = (0xFF & pBuff[8]) * 64 + ((0xFC & pBuff[9]) >> 2);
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
                            // Same bit layout and section/owner rules as the 0xa0 branch of split.
                            bOID4 = true;
                            gxSID = (pBuff[3] & 0x40) >> 6;
                            gySID = pBuff[6] & 0x01;
                            gxOID = (pBuff[3] & 0x3c) >> 2;
                            gyOID = (pBuff[7] & 0xf0) >> 4;
                            gOID = gxOID + gyOID * 16;
                            gSID = gxSID + gySID * 2;

                            BLELogUtil.d("PenData", "split: gxSID=" + gxSID + ",gySID=" + gySID);
                            BLELogUtil.d("PenData", "split: gxOID=" + gxOID + ",gyOID=" + gyOID);
                            BLELogUtil.d("PenData", "split: gSID=" + gSID + ",gOID=" + gOID);

                            switch (gSID) {
                                case 0:
                                case 1:
                                case 2:
                                    if (gSID == 1 && gOID >= 200) {
                                        gxBID = ((pBuff[3] & 0x03) << 1) + ((pBuff[4] & 0x80) >> 7);
                                        gyBID = ((pBuff[7] & 0x0e) >> 1);
                                        gxPID = (pBuff[4] & 0x78) >> 3;
                                        gyPID = ((pBuff[7] & 0x01) << 3) + ((pBuff[8] & 0xe0) >> 5);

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

                                        gBID = gxBID + gyBID * (0x01 << 5);
                                        gPID = gxPID + gyPID * 0x10;
                                        gAbsX = ((pBuff[4] & 0x01) << 8) + (pBuff[5] & 0xff);
                                        gAbsY = ((pBuff[8] & 0x07) << 6) + ((pBuff[9] & 0xfc) >> 2);
                                    }
                                    gAbsfx = ((pBuff[6] & 0xFE) >> 1);
                                    gAbsfy = ((pBuff[9]) & 0x03) * 32;
                                    gAbsXM = gAbsX;
                                    gAbsYM = gAbsY;
                                    // Clears the flag so the next 0xa0 movement records this base
                                    // in gPreAbsX/gPreAbsY.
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
                        // Pen-down packet: completes the Y fraction with its five low bits, reads
                        // angle (9 bits), force (10 bits) and counter, and resets the pen-up
                        // tracking for the new stroke.
                        gAbsfy = gAbsfy + ((pBuff[2] & 0xf8) >> 3);
                        sAngle = (short) (((pBuff[2] & 0x07) << 6) + ((pBuff[3] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[3] & 0x03) << 8) + (0xff & pBuff[4]));
                        uCounter = pBuff[5];

                        gPreStatus = "Pen Down";
                        // 重置抬笔
                        gbPenUpGot = false;
                        gPenUpPtNo = 0;
                        systemTime = ((long) (pBuff[6] & 0xff) + ((long) (pBuff[7] << 8) & 0xff00) + ((long) (pBuff[8] << 16) & 0xff0000) + ((long) (pBuff[9] << 24) & 0xff000000L));
                        //根据偏移时间来重新修正时间戳
                        systemTime = systemTime * 1000L + firstTRCdiffTime;
                        // Unlike split, a down is moved forward only when it is less than one
                        // second before the last movement. Example: last movement 5000 ms and down
                        // 4500 ms give 5008; a down at 3000 ms is kept.
                        if ((systemTime <= lastUpTime) && ((lastUpTime - systemTime) < 1000L)) {
                            systemTime = lastUpTime + 8;
                        }
                        downSystemTime = System.currentTimeMillis();

                        status = "Pen Down";
                        bValidate = true;
                    }
                    break;
                case 0xFC:
                    // Signed millisecond delta from the previous packet, from -128 to 127.
                    byte uTimeLag = (byte) (pBuff[1] & 0xFF);
                    systemTime += uTimeLag;
                    lastUpTime = systemTime;

                    if ((pBuff[2] & 0xF0) == 0x60) {
                        bOID4 = false;
                        if ((pBuff[2] & 0x04) == 0x04) //X正向移动计算
                            gAbsXM = gAbsX + ((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2);
                        else if ((pBuff[2] & 0x04) == 0)    //X负向移动计算
                            gAbsXM = gAbsX - (((pBuff[2] & 0x03) << 6) + ((pBuff[3] & 0xfc) >> 2));

                        gAbsfx = ((pBuff[3] & 0x03) << 5) + ((pBuff[4] & 0xf8) >> 3);

                        if ((pBuff[4] & 0x04) == 0x04)
                            gAbsYM = gAbsY + ((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2);
                        else if ((pBuff[4] & 0x04) == 0)    //Y负向移动计算
                            gAbsYM = gAbsY - (((pBuff[4] & 0x03) << 6) + ((pBuff[5] & 0xfc) >> 2));

                        gAbsfy = ((pBuff[5] & 0x03) << 5) + ((pBuff[6] & 0xf8) >> 3);

                        sAngle = (short) (((pBuff[6] & 0x07) << 6) + ((pBuff[7] & 0xfc) >> 2));
                        uForce = (short) (((pBuff[7] & 0x03) << 8) + (0xff & pBuff[8]));
                        uCounter = pBuff[9]; //计数
                        // The first zero force ends the stroke. gPenUpPtNo = 3 puts the count past
                        // the two zero-force points that 0xa0 packets report as moves. Later
                        // zero-force packets are dropped.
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
                            // Remembers the last pressed position, so a later 0xa0 packet with a
                            // negative result can fall back to it.
                            gPreCX = gAbsXM;
                            gPreCY = gAbsYM;
                            gPreCfx = gAbsfx;
                            gPreCfy = gAbsfy;

                            status = "Pen Move";
                            bValidate = true;
                        }
                    } else if ((pBuff[2] & 0xF0) == 0x70) {//抬笔
                        // 0x70: a pressed packet is dropped. The first zero-force packet becomes
                        // the pen up, placed one step beyond the last point.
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

                                // Extrapolates along the last step: gx1 = 10 and gx2 = 10.5 give
                                // 11.0, stored as gAbsXM = 11 and gAbsfx = 0.
                                gMUpX = (2 * gx2 - gx1);
                                gMUpY = (2 * gy2 - gy1);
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
                        // 0xa0 movement: offsets against the base as in 0x60, with guards for a
                        // point right after an up, a stroke not yet opened, and negative results.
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

                        // The first movement after a position packet records its base; the next
                        // pen down compares its own base with it.
                        if (!gbAbsXYSet) {
                            gPreAbsX = gAbsX;
                            gPreAbsY = gAbsY;
                            gbAbsXYSet = true;
                        }

                        // A pressed point right after an emitted pen up is discarded without
                        // sending anything.
                        if (gPreStatus == "Pen Up" && uForce > 0) {    //当前是抬笔状态并且压力是正值时
                            BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                            return;
                        }

                        // A point is reported only while a stroke is open, that is, after a down
                        // and before its up.
                        bValidate = gbDownGot;

                        if (uForce == 0) {
                            // A negative coordinate from a large negative offset is replaced by
                            // the last pressed position.
                            if (gAbsXM < 0 || gAbsYM < 0) {
                                gAbsXM = gPreCX;
                                gAbsYM = gPreCY;
                                gAbsfx = gPreCfx;
                                gAbsfy = gPreCfy;
                            }

                            gbPenUpGot = true;
                            gPenUpPtNo++;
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
                        // 0xb0 and 0xe0 carry no offset: pressed packets are dropped, and each
                        // zero-force one becomes a pen up at the last point, gx2/gy2.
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
            // Only valid packets get this far. The status switch updates the first-point buffer
            // and the window, and may return early to hold the point back.
            if (bValidate) {
                dot.Counter = uCounter & 0xFF;
                dot.SectionID = gSID;
                dot.OwnerID = gOID;
                dot.BookID = gBID;
                dot.PageID = gPID;
                dot.x = gAbsXM;
                dot.fx = gAbsfx * 100 / 128;
                dot.y = gAbsYM;
                dot.fy = gAbsfy * 100 / 128;
                dot.force = uForce;
                dot.angle = sAngle;

                switch (status) {
                    case "Pen Down": {
                        // gMPrevCounter = -1 marks that no move has been seen yet.
                        gPtPos = 0;
                        gMPrevCounter = -1;

                        gMCurCounter = uCounter & 0xFF;
                        gMCounter = uCounter & 0xFF;
                        // A new down while the previous stroke got a down but no up, with a base
                        // within 127 units of the one recorded for that stroke, first sends a pen
                        // up: the last packed point again with force 0.
                        if (gbDownGot && !gbUpGot && Math.abs(gAbsX - gPreAbsX) < 127 && Math.abs(gAbsY - gPreAbsY) < 127) {
                            g_CompressData[11] = 0;
                            g_CompressData[12] = 0;
                            // The synthetic up takes the next sequence number and wraps past 246:
                            // 246 becomes 247, which is then set to 0.
                            g_CompressData[0]++;
                            if ((g_CompressData[0] & 0xFF) > 246) {
                                g_CompressData[0] = 0;
                            }
                            penStrokeDot(g_CompressData, bUsbMode, bOID4);
                        }

                        // New stroke: the previous first points and their stray flags are cleared.
                        // The down goes into slot 0 and is not sent now, because
                        // gFirstDotsCheckState = 0 makes the method return after this switch.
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
                        lastDownX = gx1 = gx2 = gAbsXM + gAbsfx / 128f;
                        lastDownY = gy1 = gy2 = gAbsYM + gAbsfy / 128f;

                        // The window restarts with only the down point.
                        gSPtCnt = 1;
                        gbPt3Remain = false;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;

                        gPreStatus = "Pen Down";
                        isNeedFiveCheck = false;
                    }
                    break;
                    case "Pen Move": {

                        // Shifts the float history; moveLen is the length of the step just taken.
                        gx1 = gx2;
                        gy1 = gy2;
                        gx2 = gAbsXM + gAbsfx / 128f;
                        gy2 = gAbsYM + gAbsfy / 128f;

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
                        // The tests below use a counter difference of 1, so step12 equals len12
                        // and lastStep equals lastSegLen.
                        gMCounterDiff = 1;

                        // Keeps divisions by a step length below finite when two points coincide.
                        if (moveLen == 0) {
                            moveLen = 1e-06;
                        }

                        if (moveLen > 3.2) {    // 根据两点距离获得一个动态的角度阈值
                            gThresholdAngle = 60;
                        } else if (moveLen > 1.6) {
                            // Example: moveLen 2.0 is not above 3.2 but is above 1.6, so the
                            // corner threshold becomes 45.
                            gThresholdAngle = 45;
                        } else {
                            gThresholdAngle = 30;
                        }
                        // Set by the four-point check when the first points form two tight pairs
                        // far apart; this new point, counting points from 0 at the down, decides
                        // which pair is real. If it lies farther from point 3 (moveLen) than from
                        // point 1 (dist1), points 2 and 3 are marked stray. Otherwise points 0 and
                        // 1 are, and the window restarts from points 2 and 3.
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

                        // Appends the new point; gSPtCnt reaches 4 here only when the previous
                        // packet left three points.
                        gSPtCnt++;
                        gSPtX[gSPtCnt - 1] = gx2;
                        gSPtY[gSPtCnt - 1] = gy2;

                        // The first three moves are buffered in gFirstDots; nothing is sent until
                        // four points (the down plus three moves) are in.
                        if (gPtPos <= 3) {
                            gFirstDots[gPtPos].Counter = uCounter & 0xFF;
                            gFirstDots[gPtPos].x = gAbsXM;
                            gFirstDots[gPtPos].fx = gAbsfx;
                            gFirstDots[gPtPos].y = gAbsYM;
                            gFirstDots[gPtPos].fy = gAbsfy;
                            gFirstDots[gPtPos].force = uForce;
                            gFirstDots[gPtPos].angle = sAngle;
                            gFirstDots[gPtPos].timelong = systemTime;

                            // Counts the down plus buffered moves; below four, the method returns
                            // and the point waits.
                            if (++gFirstDotsCnt != 4) {
                                BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", gFirstDotsCnt + " = gFirstDotsCnt != 4 / \u5f53\u524d\u88ab\u6392\u9664\u7684 / Counter  = " + (uCounter & 0xFF));
                                return;
                            }

                            // With four points, the four-point check marks strays and may rewrite
                            // slot 0, the window and the history. Slot 3 is then marked stray
                            // because it is the current point, which the end of this method packs
                            // and sends itself.
                            gbFirstDotsUp = false;
                            gFirstDotsCheckState = 1;
                            CheckFirstPtValidate_SplitData_4P();
                            gbFirstDotsFly[3] = true;
                            // If the check deferred its decision, nothing is sent until the fifth
                            // point.
                            if (isNeedFiveCheck) {
                                BLELogUtil.e("\u7b97\u6cd5\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                return;
                            }
                        }

                        // Turn in degrees at the middle point of the three-point window.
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
                        // How many times longer the newest step is than the one before. Example:
                        // len01 = 0.5 and len12 = 12 give ratio 24, which, with len01 above 0.1,
                        // meets the third drop rule below.
                        double ratio = step12 / len01;

                        // The jump tests run only once the point index is 3 or more, the window
                        // holds three points and has spread enough (over 1.4 units, or over 0.4
                        // with a ratio above 1.4), or when the window is full.
                        if ((gSPtCnt > 2 && gPtPos >= 3 && len02 > 1.4)
                                || (gSPtCnt > 2 && gPtPos >= 3 && ratio > 1.4 && len02 > 0.4) || gSPtCnt == 4) {
                            if (gSPtCnt == 3) {
                                // Each of these three rules withholds the new point. The history
                                // goes back to the previous two window points, and the window
                                // slides so the new point becomes point 1 for the next packet;
                                // then the method returns without sending.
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
                                // Sharp turn: after a long, relatively fast step the point is
                                // discarded and the window keeps two points. Otherwise it is held
                                // as a pending corner in the gPt3 fields and judged when the next
                                // point arrives.
                                if (gAngleDiff[0] >= gThresholdAngle) {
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
                                // Fast, long step without a sharp turn: the point is replaced in
                                // the window by 2*p1 - p0, or by p1 if that is negative, which
                                // also becomes gx2. Example: p0 = 10 and p1 = 11 give 12. Nothing
                                // is sent.
                                if (!(ratio < gThresholdTimes) && !(step12 < gThresholdDist)) {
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
                                // Same replacement when the step is more than twice
                                // gThresholdTimes (12 times) the previous one and that step
                                // exceeds 0.3.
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
                                // Moderately fast steps (ratio 3 to 6 after a step over 0.5, or a
                                // ratio above 8) are also held as pending corners.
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
                                // The point passes: the window slides to two points, and the
                                // method goes on to send it.
                                gSPtX[0] = gSPtX[1];
                                gSPtY[0] = gSPtY[1];
                                gSPtX[1] = gSPtX[2];
                                gSPtY[1] = gSPtY[2];
                                gSPtCnt = 2;
                            } else if (gSPtCnt == 4) {
                                // Four-point window: points 0 and 1 are accepted, point 2 is what
                                // the previous packet left in the window (for example a pending
                                // corner), and point 3 is new. midSegLen is the step into point 2
                                // and lastSegLen the step out of it.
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
                                // How many times longer the step out of point 2 is than the step
                                // into it.
                                double segRatio = lastStep / midSegLen;

                                // A new point sitting exactly on point 2, after a step into it
                                // over four times the one before, is discarded.
                                if (midSegLen / prevSegLen > 4.0 && midSegLen > 0.5 && lastStep == 1e-06) {
                                    gSPtCnt = 3;
                                    BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                    return;
                                }
                                // Long jumps are discarded and flagged in gLongFlyState.
                                if ((segRatio > 60 && midSegLen > 1e-06 && gAngleDiff[1] >= 20) || (segRatio > 2E06 && midSegLen >= 1e-06)
                                        || (segRatio > 12 && midSegLen >= 0.1 && gAngleDiff[1] >= 56)) {
                                    gSPtCnt = 3;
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
                                // Sharp turn at point 2: fast, long steps out discard the new
                                // point. Otherwise point 2 is replaced by the extrapolation of
                                // points 0 and 1, the pending corner is cancelled, and the window
                                // restarts from that extrapolation and the new point.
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
                                    // The pending corner is not sent; its extrapolation takes its
                                    // place in the window.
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
                                    // No sharp turn: a fast, long step discards the new point.
                                    // Otherwise gbPt3Remain is set, so the held corner is sent
                                    // before the new point.
                                    if (!(segRatio < gThresholdTimes) && !(lastStep < gThresholdDist)) {
                                        gSPtCnt = 3;
                                        BLELogUtil.e("\u7b97\u6cd5\u6700\u7ec8\u8fc7\u6ee4", "\u7b97\u6cd5\u6392\u9664\u70b9\u5f53\u524d\u88ab\u6392\u9664\u7684\u5730\u70b9\u8fc7\u6ee4\u6389 Counter = " + (uCounter & 0xFF));
                                        return;
                                    }
                                    gSPtX[0] = gSPtX[2];
                                    gSPtY[0] = gSPtY[2];
                                    gSPtX[1] = gSPtX[3];
                                    gSPtY[1] = gSPtY[3];
                                    gbPt3Remain = true;
                                    gSPtCnt = 2;
                                }
                            }
                        } else if (gSPtCnt == 3) {
                            // Too little spread for the tests: the window slides and the point is
                            // sent.
                            gSPtX[0] = gSPtX[1];
                            gSPtY[0] = gSPtY[1];
                            gSPtX[1] = gSPtX[2];
                            gSPtY[1] = gSPtY[2];
                            gSPtCnt = 2;
                        }
                    }
                    break;
                    case "Pen Up":
                        // Pen up closes the stroke for the synthetic-up test and counts as one
                        // more point.
                        gbDownGot = false;
                        gPtPos++;

                        // Up straight after the down: slots 2 and 3 are marked stray, so the
                        // buffered down and then this up are sent.
                        if (gPtPos == 1) {
                            gbUpGot = true;
                            gFirstDotsCheckState = 1;
                            gbFirstDotsFly[2] = true;
                            gbFirstDotsFly[3] = true;
                        } else {
                            // Up among the first four points: it is stored as a first point, and
                            // the matching check runs on the points collected.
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

                                // Three collected points (down, move, up) use the three-point
                                // check; four use the four-point check.
                                if (gFirstDotsCnt == 3) {
                                    CheckFirstPtValidate_SplitData();
                                } else if (gFirstDotsCnt == 4) {
                                    CheckFirstPtValidate_SplitData_4P();
                                }

                                gbFirstDotsFly[3] = true;
                            } else {
                                // Up after a longer stroke: its position may be moved before it is
                                // sent.
                                gbUpGot = true;
                                gUCounter = uCounter & 0xFF;
                                gx3 = gAbsXM + gAbsfx / 128f;    //笔抬起位置坐标
                                gy3 = gAbsYM + gAbsfy / 128f;    //笔抬起位置坐标

                                double penUpInterVal = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2) * (gy3 - gy2));

                                // Settles a deferred four-point decision, with the up point in
                                // place of a fifth move.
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

                                // Three points in the window and an up more than 1.5 units from
                                // the last point: a sharp turn at point 2 restores the history to
                                // points 0 and 1; otherwise point 2 is kept as pending.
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

                                // gLongFlyState resets when the window holds three points with no
                                // pending corner, or when it was set.
                                if (((gSPtCnt == 3) && (!gbPt3Remain)) || (gLongFlyState == 1)) {
                                    gLongFlyState = 0;
                                }
                                // ptAngle1 is the angle at gx1 between the last step and the line
                                // to the up point. speed is how many times longer the jump to the
                                // up is than the last step.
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
                                double speed = moveLen1 / 1 / moveLen;

                                // The pen did not move between the last two points or to the up:
                                // the up goes to window point 1.
                                if (moveLen == 1e-06 && moveLen1 == 1e-06) {
                                    gMUpX = gSPtX[1];
                                    gMUpY = gSPtY[1];
                                    gAbsXM = (int) (gMUpX * 100) / 100;
                                    gAbsfx = (int) (gMUpX * 100) % 100 * 128 / 100;
                                    gAbsYM = (int) (gMUpY * 100) / 100;
                                    gAbsfy = (int) (gMUpY * 100) % 100 * 128 / 100;
                                }
                                // An up that jumps far in roughly the same direction is pulled
                                // back to one step beyond the last point. Example: gx1 = 10, gx2 =
                                // 10.5 and gx3 = 14 give speed 7 with no turn and a 3.5 jump, so
                                // the up goes to 11.0.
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
                                // An up that turns 65 degrees or more and jumps over 1.5 units is
                                // placed on the last point instead.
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
                // State 0 means the first points are still being collected, so nothing is sent
                // yet.
                if (gFirstDotsCheckState == 0) {
                    return;
                } else if (gFirstDotsCheckState == 1) {
                    int i;

                    // Sends each buffered first point not marked stray, with its own counter,
                    // position, force, angle and time, but the current section, owner, book and
                    // page.
                    for (i = 0; i < gFirstDotsCnt; i++) {
                        if (!gbFirstDotsFly[i]) {
                            int uTime = (int) (gFirstDots[i].timelong % 1000L);
                            long seconds = gFirstDots[i].timelong / 1000L;
                            int section_book = gSID * 1024 + gBID;

                            g_CompressData[0] = (byte) gFirstDots[i].Counter;
                            g_CompressData[1] = (byte) (section_book / 256);
                            g_CompressData[2] = (byte) gOID;
                            g_CompressData[3] = (byte) (section_book % 256);
                            g_CompressData[4] = (byte) (gPID);

                            g_CompressData[5] = (byte) (gFirstDots[i].x % 256);
                            g_CompressData[6] = (byte) (gFirstDots[i].x / 256);
                            g_CompressData[7] = (byte) gFirstDots[i].fx;
                            g_CompressData[8] = (byte) (gFirstDots[i].y % 256);
                            g_CompressData[9] = (byte) (gFirstDots[i].y / 256);
                            g_CompressData[10] = (byte) gFirstDots[i].fy;

                            g_CompressData[11] = (byte) (gFirstDots[i].force % 256);
                            g_CompressData[12] = (byte) (gFirstDots[i].force / 256);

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

                    // The first points go out only once per stroke.
                    gFirstDotsCheckState = 2;
                }

                // A confirmed pending corner goes out as a move before the current point.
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

                // Finally packs and sends the current point.
                int uTime = (int) (systemTime % 1000L);
                long seconds = systemTime / 1000L;
                int section_book = gSID * 1024 + gBID;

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
                // Recorded so that a pressed 0xa0 point right after an up is rejected.
                gPreStatus = status;
                penStrokeDot(g_CompressData, bUsbMode, bOID4);
            }
        }
    }

    /**
     * 算法最终过滤
     */
    private void CheckFirstPtValidate_SplitData_4P() {
        // Checks the first four points (the down and three more) for strays. It fills
        // gbFirstDotsFly, may move point 0 onto the line through points 1 and 2, rewrites the
        // window and the gx/gy history, and sets isNeedFiveCheck when only a fifth point can
        // decide. Distance and angle names count points from 1, so dDist12 joins points 0 and 1.
        // If the stroke already ended (gbFirstDotsUp), it may also move the pen up in
        // gAbsXM/gAbsYM. Several cases return early.
        int angles[] = new int[4];
        // Converts positions to floats (whole + fraction/128) and clears all stray flags.
        for (int index = 0; index < 4; ++index) {
            pointX123[index] = gFirstDots[index].x + gFirstDots[index].fx / 128f;
            pointY123[index] = gFirstDots[index].y + gFirstDots[index].fy / 128f;
            angles[index] = gFirstDots[index].angle;
            gbFirstDotsFly[index] = false;
        }
        // Turns in degrees: at point 1 (dAngle123), between 0-1 and 1-3, between 0-2 and 2-3, and
        // at point 2 (dAngle234).
        int dAngle123 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                // No. 1 <-> No. 2
                , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        int dAngle124 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                // No. 1 <-> No. 2
                , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[3], pointY123[3]));
        int dAngle134 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[2], pointY123[2])
                // No. 1 <-> No. 3
                , AngleUtil.PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));
        int dAngle234 = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2])
                // No. 2 <-> No. 3
                , AngleUtil.PointsAngle(pointX123[2], pointY123[2], pointX123[3], pointY123[3]));


        // Zero distances become 1e-6 so the ratios below stay finite.
        double dDist12 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        if (dDist12 == 0) dDist12 = 0.000001;

        double dDist13 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
        if (dDist13 == 0) dDist13 = 0.000001;

        double dDist14 = Math.sqrt((pointX123[3] - pointX123[0]) * (pointX123[3] - pointX123[0]) + (pointY123[3] - pointY123[0]) * (pointY123[3] - pointY123[0]));
        if (dDist14 == 0) dDist14 = 0.000001;

        double dDist23 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        if (dDist23 == 0) dDist23 = 0.000001;

        double dDist24 = Math.sqrt((pointX123[3] - pointX123[1]) * (pointX123[3] - pointX123[1]) + (pointY123[3] - pointY123[1]) * (pointY123[3] - pointY123[1]));
        if (dDist24 == 0) dDist24 = 0.000001;

        double dDist34 = Math.sqrt((pointX123[3] - pointX123[2]) * (pointX123[3] - pointX123[2]) + (pointY123[3] - pointY123[2]) * (pointY123[3] - pointY123[2]));
        if (dDist34 == 0) dDist34 = 0.000001;

        double threshold_k1 = 3, threshold_k2 = 3, threshold_k3 = 15, threshold_k4 = 100; // 初始化
        double threshold_k5 = 5, threshold_k7 = 10, threshold_k8 = 1; // 初始化


        // Detour: points 1 and 2 lie together, off a path that returns near point 0. Both turns
        // exceed 135 degrees, point 3 is closer to point 0 than points 1 and 2 are, and the
        // segments to point 3 are at least three times segment 1-2. Points 1 and 2 are dropped,
        // and the window keeps points 0 and 3.
        if (dAngle124 > 135 && dAngle134 > 135 && dDist14 < dDist12 && dDist14 < dDist13 && dDist34 / dDist23 >= 3 && dDist24 / dDist23 >= 3 && dDist23 > 0.1 && dDist24 > 0.1 && dDist34 > 0.1) {

            gbFirstDotsFly[1] = true;
            gbFirstDotsFly[2] = true;
            gSPtX[1] = gSPtX[3];
            gSPtY[1] = gSPtY[3];

            gSPtCnt = 2;
            gx1 = gSPtX[0];
            gy1 = gSPtY[0];
            gx2 = gSPtX[3];
            gy2 = gSPtY[3];

            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;
        }

        // Two tight pairs: segments 0-1 and 2-3 are each more than eight times (gFlyDist) shorter
        // than every cross distance, and the pairs lie over 3 units apart. One pair is stray, and
        // the fifth point decides which.
        if ((dDist13 / dDist12 > gFlyDist && dDist14 / dDist12 > gFlyDist && dDist23 / dDist12 > gFlyDist && dDist24 / dDist12 > gFlyDist && dDist13 / dDist34 > gFlyDist && dDist14 / dDist34 > gFlyDist && dDist23 / dDist34 > gFlyDist && dDist24 / dDist34 > gFlyDist) && (dDist12 > 0.001 && dDist34 > 0.001 && dDist23 > 3)) {
            isNeedFiveCheck = true;
            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;
        }
        if (dAngle124 > 135 && dAngle134 > 135 && dDist14 < dDist12 && dDist14 < dDist13 && dDist34 / dDist23 < 3 && dDist24 / dDist23 < 3 && dDist23 / dDist13 < 3 && dDist12 > 1.5) {
            boolean isFly = false;
            // 前三点不重合、不在同一坐标轴方向上时，按角度决定是否拟合第一个点
            if (!(pointX123[0] == pointX123[1] && pointX123[1] == pointX123[2] || pointY123[0] == pointY123[1] && pointY123[1] == pointY123[2] || pointX123[1] == pointX123[2] && pointY123[1] == pointY123[2])) {
                // A turn at point 1 between 20 and 160 degrees allows refitting; a nearly straight
                // or nearly reversed turn does not.
                if (dAngle123 >= 20 && dAngle123 <= 160) {
                    isFly = true;
                } else {
                    isFly = false;
                }
            }

            if (isFly) {
                //UP
                double k = 0;
                //防止为0
                if (pointX123[1] == pointX123[2]) {
                    k = (pointY123[2] - pointY123[1]) / 0.000001;
                } else {
                    k = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                // 直线1-2的截距
                double b = pointY123[1] - pointX123[1] * k;
                double y = pointX123[0] * k + b;//直线上与第一个点横坐标相同的点的纵坐标
                double x = (pointY123[0] - b) / k;//直线上与第一个点纵坐标相同的点的横坐标

                //当前第一个点距离1，2的长度x轴，y轴哪个大
                if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                    // Moves point 0 onto the line by the smaller correction; if the line is nearer
                    // vertically, only Y changes. Example: points 1 = (10,10) and 2 = (12,10) give
                    // slope 0. For point 0 = (9,11) the horizontal gap is infinite, so Y becomes
                    // 10 and point 0 becomes (9,10).
                    gFirstDots[0].y = (int) y;       //整数部分
                    gFirstDots[0].fy = (int) (128 * (y - (float) gFirstDots[0].y));      //小数部分
                } else {
                    gFirstDots[0].x = (int) x;       //整数部分
                    gFirstDots[0].fx = (int) (128 * (x - (float) gFirstDots[0].x));      //小数部分
                }

                float ratioX = 0f;
                float ratioY = 0f;
                ratioX = gFirstDots[0].x + gFirstDots[0].fx / 128f;
                ratioY = gFirstDots[0].y + gFirstDots[0].fy / 128f;

                // 拟合点到第二个点的距离与1-2距离的比值
                double ratio = Math.sqrt((pointX123[1] - ratioX) * (pointX123[1] - ratioX) + (pointY123[1] - ratioY) * (pointY123[1] - ratioY)) / dDist23;

                // The refit point is dropped if it lies more than three times segment 1-2 from
                // point 1. In the example the gap is 1 against 2, so it stays.
                if (ratio > 3) {
                    gbFirstDotsFly[0] = true;
                }

            } else {
                // No refit: point 0 is dropped, and the window slides down by one.
                gbFirstDotsFly[0] = true;

                gSPtX[0] = gSPtX[1];
                gSPtY[0] = gSPtY[1];
                gSPtX[1] = gSPtX[2];
                gSPtY[1] = gSPtY[2];
                gSPtX[2] = gSPtX[3];
                gSPtY[2] = gSPtY[3];

                gSPtCnt = 3;

                // After an up, gx3 takes the last window point; before an up, only gx1 and gx2 are
                // set.
                if (gbFirstDotsUp) {
                    gx1 = gSPtX[0];
                    gy1 = gSPtY[0];
                    gx2 = gSPtX[1];
                    gy2 = gSPtY[1];
                    gx3 = gSPtX[2];
                    gy3 = gSPtY[2];

                } else {
                    //down
                    gx1 = gSPtX[1];
                    gy1 = gSPtY[1];
                    gx2 = gSPtX[2];
                    gy2 = gSPtY[2];

                }
                BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                return;
            }

            // These assignments run after the refit branch above and set the final count, the
            // gx/gy values and the shift for this path.
            gSPtCnt = 3;
            //完成过滤
            if (gbFirstDotsUp) {
                //up
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];
            } else {
                //down
                gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];

            }

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];
            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;
        }

        AngleUtil.AngleDifferent(angles[0], angles[1]);

        AngleUtil.AngleDifferent(angles[1], angles[2]);

        AngleUtil.AngleDifferent(angles[2], angles[0]);


        // The general checks use the first three points; g2ndAngle is the turn at point 1.
        int tempAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                // No. 1 <-> No. 2
                , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        g2ndAngle = tempAngle;


        double dist12 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        double dist23 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        double dist13 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));


        if (dist12 == 0) dist12 = 0.000001;
        if (dist23 == 0) dist23 = 0.000001;
        if (dist13 == 0) dist13 = 0.000001;

        boolean isFly = false;
        // Point 0 is suspect when segments 0-1 and 0-2 are several times segment 1-2, under one of
        // five combinations of ratio, angle and length limits.
        if ((dist12 / dist23 > threshold_k1 && dist13 / dist23 > threshold_k2 && g2ndAngle > 45 && dist23 > 0.08) || (dist12 / dist23 > threshold_k5 && dist13 / dist23 > threshold_k5 && g2ndAngle > 30 && dist23 > 0.10) || (dist12 / dist23 > threshold_k3 && dist13 / dist23 > threshold_k3 && dist23 > 0.08) || (dist12 / dist23 > threshold_k7 && dist13 / dist23 > threshold_k7 && dist23 > 0.6) || (dist12 / dist23 > 3.0 && dist13 / dist23 > 3.0 && dDist12 / dDist34 > 3.0 && dist12 > 1.5 && dist23 < 0.6)) {

            // 前三点重合或在同一坐标轴方向上时，第一个点视为飞点
            if (pointX123[0] == pointX123[1] && pointX123[1] == pointX123[2] || pointY123[0] == pointY123[1] && pointY123[1] == pointY123[2] || pointX123[1] == pointX123[2] && pointY123[1] == pointY123[2]) {
                gbFirstDotsFly[0] = true;
            } else {

                if (g2ndAngle >= 20 && g2ndAngle <= 160)
                    isFly = true;
                else isFly = false;

                if (!isFly) {
                    gbFirstDotsFly[0] = true;

                } else {
                    double k = 0;

                    if (pointX123[1] == pointX123[2]) {
                        k = (pointY123[2] - pointY123[1]) / 0.000001;
                    } else {
                        k = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                    }

                    // 直线1-2的截距
                    double b = pointY123[1] - pointX123[1] * k;
                    // 直线上与第一个点横坐标相同的点的纵坐标
                    double y = pointX123[0] * k + b;
                    // 直线上与第一个点纵坐标相同的点的横坐标
                    double x = (pointY123[0] - b) / k;

                    //选择距离大的，求得点
                    if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                        gFirstDots[0].y = (int) y;       //整数部分
                        gFirstDots[0].fy = (int) (128 * (y - (float) gFirstDots[0].y));      //小数部分
                    } else {
                        gFirstDots[0].x = (int) x;       //整数部分
                        gFirstDots[0].fx = (int) (128 * (x - (float) gFirstDots[0].x));      //小数部分
                    }

                    float ratioX = 0f;
                    float ratioY = 0f;
                    ratioX = gFirstDots[0].x + gFirstDots[0].fx / 128f;
                    ratioY = gFirstDots[0].y + gFirstDots[0].fy / 128f;

                    double ratio = Math.sqrt((pointX123[1] - ratioX) * (pointX123[1] - ratioX) + (pointY123[1] - ratioY) * (pointY123[1] - ratioY)) / dist23;

                    if (ratio > 3) {
                        gbFirstDotsFly[0] = true;
                    }


                }

            }

            // After the point 0 test the window slides down by one. If point 0 was refitted, the
            // check ends here.
            gSPtCnt = 3;

            if (gbFirstDotsUp) {
                //up
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
                gx3 = gSPtX[3];
                gy3 = gSPtY[3];

            } else {
                //down
                gx1 = gSPtX[2];
                gy1 = gSPtY[2];
                gx2 = gSPtX[3];
                gy2 = gSPtY[3];

            }

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            // 拟合过第一个点时到此结束
            if (isFly) {
                BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                return;
            }

        }
        // tempSeg23 * dist13 equals the longer of segments 0-1 and 1-2.
        double tempSeg23 = Math.max(dist23 / dist13, dist12 / dist13);
        // Point 1 is suspect when it sticks out. Either both its segments are long against the
        // direct 0-2 distance, or the path reverses sharply at it after a first step over 1 unit.
        if ((dist23 / dist13 > threshold_k1 && dist12 / dist13 > threshold_k2 && g2ndAngle > 45 && dist13 > 0.08) || (dist23 / dist13 > threshold_k3 && dist12 / dist13 > threshold_k3 && dist13 > 0.06) || (dist23 / dist13 > threshold_k4 && dist12 / dist13 > threshold_k4 && dist13 > 0.03) || (dist12 > threshold_k8 && dist13 < dist23 && g2ndAngle > 150) || (tempSeg23 * dist13 > 3.5 && dist13 > 2 && g2ndAngle > 45) || (tempSeg23 * dist13 > 6 && dist13 <= 0.03 && dist12 > 3 && dist23 > 3)) {
            gbFirstDotsFly[1] = true;

        }

        // Second pass when neither point is flagged, on a turn over 135 degrees. A first step over
        // three times the second, with the second over three times 0-2, marks point 0. Both steps
        // over three times 0-2 mark point 1.
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {

            tempAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                    // No. 1 <-> No. 2
                    , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));


            g2ndAngle = tempAngle;

            if (g2ndAngle > 135) {

                if (dist12 / dist23 > threshold_k1 && dist23 / dist13 > threshold_k1 &&

                        dist23 > 0.08) {

                    gbFirstDotsFly[0] = true;

                } else if (dist23 / dist13 > threshold_k1 && dist12 / dist13 > threshold_k1 &&

                        dist13 > 0.08) {

                    gbFirstDotsFly[1] = true;

                }

            }

        }

        // Point 2 is suspect when segments 1-2 and 0-2 are several times segment 0-1 and 1-2
        // exceeds 1.5. The exception is when segment 2-3 continues it with a similar length (0.66
        // to 1.5 times) and a turn under 20 degrees.
        if ((dDist23 / dDist12 > threshold_k1 && dDist13 / dDist12 > threshold_k1 && dAngle123 > 45 && dDist23 > 1.5)

                || (dDist23 / dDist12 > threshold_k3 && dDist13 / dDist12 > threshold_k3 && dDist23 > 1.5)) {

            if (!(dDist23 / dDist34 > 0.66 && dDist23 / dDist34 < 1.5 && dAngle234 < 20)) {
                gbFirstDotsFly[2] = true;

                gSPtCnt = 3;

                if (gbFirstDotsUp) {
                    //up
                    gx1 = gSPtX[0];
                    gy1 = gSPtY[0];
                    gx2 = gSPtX[1];
                    gy2 = gSPtY[1];
                    gx3 = gSPtX[3];
                    gy3 = gSPtY[3];

                } else {
                    //down
                    gx1 = gSPtX[1];
                    gy1 = gSPtY[1];
                    gx2 = gSPtX[3];
                    gy2 = gSPtY[3];

                }

                gSPtX[2] = gSPtX[3];
                gSPtY[2] = gSPtY[3];

            }
        }

        // Each flag removes its point from the window and rebuilds the history from the points
        // that remain.
        if (gbFirstDotsFly[0]) {

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            gSPtCnt = 3;

            if (gbFirstDotsUp) {

                gx1 = gSPtX[0];
                gy1 = gSPtY[0];

                gx2 = gSPtX[1];
                gy2 = gSPtY[1];

                gx3 = gSPtX[2];
                gy3 = gSPtY[2];

            } else {

                gx1 = gSPtX[1];
                gy1 = gSPtY[1];

                gx2 = gSPtX[2];
                gy2 = gSPtY[2];

            }

        }

        if (gbFirstDotsFly[1]) {

            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            if (gbFirstDotsUp) {

                gx1 = gSPtX[0];
                gy1 = gSPtY[0];

                gx2 = gSPtX[1];
                gy2 = gSPtY[1];

                gx3 = gSPtX[2];
                gy3 = gSPtY[2];

            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];

                gx2 = gSPtX[2];
                gy2 = gSPtY[2];

            }


            gSPtCnt = 3;

        }

        if (gbFirstDotsFly[2]) {

            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            gSPtCnt = 3;

            if (gbFirstDotsUp) {

                gx1 = gSPtX[0];
                gy1 = gSPtY[0];

                gx2 = gSPtX[1];
                gy2 = gSPtY[1];

                gx3 = gSPtX[2];
                gy3 = gSPtY[2];

            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];

                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }

        }

        // No stray: point 0 still leaves the window, which then holds points 1 to 3.
        if ((!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) && !gbFirstDotsFly[2]) {
            gSPtCnt = 3;

            // 没有飞点时，去掉第一个点
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            if (gbFirstDotsUp) {
                gx1 = gSPtX[0];
                gy1 = gSPtY[0];
                gx2 = gSPtX[1];
                gy2 = gSPtY[1];
                gx3 = gSPtX[2];
                gy3 = gSPtY[2];
            } else {
                gx1 = gSPtX[1];
                gy1 = gSPtY[1];
                gx2 = gSPtX[2];
                gy2 = gSPtY[2];
            }

        }

        //根据第一个抬笔，开始拟合第一个点。
        if (gbFirstDotsUp) {
            // The stroke already ended: the pen up (the current gAbsXM/gAbsYM) is checked against
            // the last three kept points, x2, x3 and x4.
            float x2 = -1f, y2 = -1f, x3 = -1f, y3 = -1f, x4 = -1f, y4 = -1f;

            x2 = pointX123[1];
            y2 = pointY123[1];
            x3 = pointX123[2];
            y3 = pointY123[2];
            x4 = pointX123[3];
            y4 = pointY123[3];

            int t2 = gFirstDots[2].Counter, t4 = gFirstDots[3].Counter;
            // If point 2 or point 1 was marked stray, the fit uses the three points that remain.
            if (gbFirstDotsFly[2]) {
                x2 = pointX123[0];
                y2 = pointY123[0];
                x3 = pointX123[1];
                y3 = pointY123[1];
                x4 = pointX123[3];
                y4 = pointY123[3];

                t2 = gFirstDots[1].Counter;
            } else if (gbFirstDotsFly[1]) {
                x2 = pointX123[0];
                y2 = pointY123[0];
                x3 = pointX123[2];
                y3 = pointY123[2];
                x4 = pointX123[3];
                y4 = pointY123[3];

                t2 = gFirstDots[2].Counter;
            }

            // Angle at x2 between the direction to x3 and the direction to x4.
            int _1st2ndAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(x2, y2, x3, y3)
                    // No. 2 <-> No. 3
                    , AngleUtil.PointsAngle(x2, y2,
                            x4, y4));
            double distDiff23 = Math.sqrt((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
            if (distDiff23 == 0)
                distDiff23 = 0.000001;
            double distDiff34 = Math.sqrt((x4 - x3) * (x4 - x3) + (y4 - y3) * (y4 - y3));
            if (distDiff34 == 0)
                distDiff34 = 0.000001;
            // A last step far longer than the one before it, in nearly the same direction, puts
            // the up one step beyond x3: 2*x3 - x2, or x3 if that is negative.
            if (1f * distDiff34 / distDiff23 > 15 && _1st2ndAngle < 30 && distDiff23 > 0.1
                    || 1f * distDiff34 / distDiff23 > 6 && _1st2ndAngle < 30 && distDiff34 > 3
                    ) {
                float x1 = 2f * x3 - x2;
                float y1 = 2f * y3 - y2;

                if (x1 < 0 || y1 < 0) {
                    x1 = x3;
                    y1 = y3;
                }
                gAbsXM = (int) (x1 * 100) / 100;
                gAbsfx = (int) (x1 * 100) % 100 * 128 / 100;
                gAbsYM = (int) (y1 * 100) / 100;
                gAbsfy = (int) (y1 * 100) % 100 * 128 / 100;
            }

            // A turn of 65 degrees or more puts the up on x3.
            if (_1st2ndAngle >= gThresholdUpAngle) {
                gAbsXM = (int) (x3 * 100) / 100;
                gAbsfx = (int) (x3 * 100) % 100 * 128 / 100;
                gAbsYM = (int) (y3 * 100) / 100;
                gAbsfy = (int) (y3 * 100) % 100 * 128 / 100;
            }

        }


    }

    /**
     * Checks the first three points of a stroke that ended at its third point (down, move, up) and
     * marks strays; slot 3 is marked stray at once. Going by the code, distance13 joins points 0
     * and 1, distance12 points 1 and 2, and distance23 points 0 and 2. Its only caller sets
     * gbFirstDotsUp first. The refit case returns before the window is touched.
     */
    private void CheckFirstPtValidate_SplitData() {
        int[] angles = new int[3];
        int i, angle013/*关于过滤的0点的角度*/;
        double distance13, distance12, distance23, localSPeed12, speed13;
        gbFirstDotsFly[3] = true;
        for (i = 0; i < 3; i++) {//首先初始化相关变量
            pointX123[i] = gFirstDots[i].x + (float) gFirstDots[i].fx / 128.0F;//pen coordinate value
            pointY123[i] = gFirstDots[i].y + (float) gFirstDots[i].fy / 128.0F;//same
            angles[i] = gFirstDots[i].angle;//这是3个画点的相关信息里的angle
            gbFirstDotsFly[i] = false;
        }
        // 0-1 与 1-2 两段的夹角差
        angle013 = AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
        g2ndAngle = AngleUtil.AngleDifferent(angle013, AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        int dCount = (247 + gFirstDots[1].Counter - gFirstDots[0].Counter) % 247;
        distance13 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0])
                + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        distance12 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1])
                + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        distance23 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0])
                + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));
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
            if (!(pointX123[0] == pointX123[1] && pointX123[1] == pointX123[2])
                    && !(pointY123[0] == pointY123[1] && pointY123[1] == pointY123[2])
                    && !(pointX123[1] == pointX123[2] && pointY123[1] == pointY123[2])
                    && (g2ndAngle >= 20 && g2ndAngle <= 160)) {
                // 将0点沿X或Y方向移到1、2点所在的直线上
                double fLineN, fLineB, fX1, fY1;
                if (pointX123[1] == pointX123[2]) {
                    fLineN = (pointY123[2] - pointY123[1]) / (double) 0.000001;
                } else {
                    fLineN = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                fLineB = pointY123[1] - fLineN * pointX123[1];
                fY1 = fLineN * pointX123[0] + fLineB;
                fX1 = (pointY123[0] - fLineB) / fLineN;
                // Same smaller-correction rule as in the four-point check.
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
                if (movedDistance01 / distance12 > 3) {
                    gbFirstDotsFly[0] = true;
                }
                BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
                return;
            } else {
                // Degenerate or near-straight points: point 0 is dropped without refitting.
                gbFirstDotsFly[0] = true;
            }
        }
        // Segment 1-2 and distance 0-2, each relative to segment 0-1.
        double dISpeed12 = distance12 / distance13;
        double dISpeed23 = distance23 / distance13;
        // Point 1 is a spike when both its segments exceed three times the direct 0-2 distance
        // with a turn over 45 degrees, or fifteen times it.
        if ((distance12 / distance23 > 3 && distance13 / distance23 > 3 && g2ndAngle > 45)
                || (distance12 / distance23 > 15 && distance13 / distance23 > 15)) {
            gbFirstDotsFly[1] = true;
        }

        // On a turn over 135 degrees with nothing flagged, long 0-1 and 0-2 against 1-2 mark point
        // 0. Otherwise, long steps against a 0-2 distance above 0.08 mark point 1.
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {
            angle013 = AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1]);
            g2ndAngle = AngleUtil.AngleDifferent(angle013, AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
            if (g2ndAngle > 135) {
                if (distance13 / distance12 > 3 && distance23 / distance12 > 3) {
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
        // Point 2 is marked when it lies far beyond a short first step.
        if (((dISpeed12 > 3) && (dISpeed23 > 3) && (g2ndAngle > 45)
                || (dISpeed12 > 15) && (dISpeed23 > 15)) && gbFirstDotsUp) {
            gbFirstDotsFly[2] = true;
        }
        // Dropping dot 0 shifts dots 1 and 2 down one slot. If dot 1 is also flagged, the next
        // block keeps dot 2 alone, in slot 0.
        if (gbFirstDotsFly[0]) {
            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtCnt = 2;
        }
        if (gbFirstDotsFly[1]) {
            int slot = gbFirstDotsFly[0] ? 0 : 1;
            gSPtX[slot] = gSPtX[2];
            gSPtY[slot] = gSPtY[2];
            gSPtCnt = slot + 1;
        }
        // A stray last point leaves two points in the window.
        if (gbFirstDotsFly[2] && gbFirstDotsUp) {
            gSPtCnt = 2;
        }
        // Nothing flagged: the window keeps three points, and the turn at point 1 plus the
        // relative length of the last step decide whether point 2 still goes.
        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1] && !gbFirstDotsFly[2] && gbFirstDotsUp) {
            gSPtCnt = 3;
            gAngleDiff[0] = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(gSPtX[0], gSPtY[0], gSPtX[1], gSPtY[1]), AngleUtil.PointsAngle(gSPtX[1], gSPtY[1], gSPtX[2], gSPtY[2]));
            distance13 = Math.sqrt((gSPtX[1] - gSPtX[0]) * (gSPtX[1] - gSPtX[0])
                    + (gSPtY[1] - gSPtY[0]) * (gSPtY[1] - gSPtY[0]));
            if (distance13 == 0) {
                distance13 = 0.000001;
            }
            distance12 = Math.sqrt((gSPtX[2] - gSPtX[1]) * (gSPtX[2] - gSPtX[1]) + (gSPtY[2] - gSPtY[1]) * (gSPtY[2] - gSPtY[1]));
            // gMCounterDiff is 1 once any move has been handled, so this speed is the plain
            // segment length.
            localSPeed12 = distance12 / gMCounterDiff;
            if (localSPeed12 == 0)
                localSPeed12 = 0.000001;
            speed13 = localSPeed12 / distance13;
            // Small turn: a fast, long last step drops point 2, as does a last step over twice
            // gThresholdTimes after a first step over 0.1.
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
                // A turn at or above the threshold drops point 2.
                gbFirstDotsFly[2] = true;
                gSPtCnt = 2;
            }
        }
    }

    /**
     * 处理笔点
     */
    private void penStrokeDot(byte[] buf, Boolean isTxDot, Boolean isCoordinate) {
        // Unpacks a packed point into a Dot. It takes section and book from bytes 1 and 3,
        // rescales fractions from 1/128 to 1/100, reads force from bytes 11-12 and angle from
        // 19-20, applies the optional page remap, builds the millisecond time, and adjusts force
        // for sensitivity.
        Dot mDot = new Dot();
        int pageIndex;
        // Example: bytes 1 and 3 = 8 and 5 give 2053, which is section 2, book 5.
        mDot.SectionID = ((buf[1] & 0xFF) * 256 + (buf[3] & 0xFF)) / 1024;
        mDot.OwnerID = (buf[2] & 0xFF);
        mDot.BookID = ((buf[1] & 0xFF) * 256 + (buf[3] & 0xFF)) % 1024;
        mDot.Counter = (buf[0] & 0xFF);
        mDot.PageID = (buf[4] & 0xFF);
        mDot.x = (buf[5] & 0xFF) + ((buf[6] & 0xFF) * 256);
        // 1/128 to 1/100: 64 becomes 50 and 127 becomes 99.
        mDot.fx = ((buf[7] & 0xFF) * 100) / 128;
        mDot.y = ((buf[8] & 0xFF)) + ((buf[9] & 0xFF) * 256);
        mDot.fy = ((buf[10] & 0xFF) * 100) / 128;
        // Force is low byte 11 plus high byte 12 times 256; for example, 0x2C and 0x01 give 300.
        mDot.force = (buf[12] & 0xFF);
        mDot.force <<= 8;
        mDot.force += buf[11] & 0xFF;
        mDot.angle = ((buf[19] & 0xFF) | (buf[20] << 8 & 0xFF00));
        if (mDot.PageID < 0 || mDot.BookID < 0) {
            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;//不处理小于0的ID
        }
        if (gXYDataFormat == 0 || gXYDataFormat == 2) {
            pageIndex = mDot.PageID + mDot.BookID * 256;
            // Formats 0 and 2 lay pages out 74 per row on a 221 x 217 grid, with page index = page
            // + book*256. Example: book 0, page 75 is row 1, column 1, so x gains 221 and y gains
            // 217, and book and page become 0.
            mDot.y = (pageIndex / 74) * 217 + mDot.y;
            mDot.x = (pageIndex % 74) * 221 + mDot.x;
            mDot.BookID = 0;
            mDot.PageID = 0;
            if (gXYDataFormat == 2) {
                // Format 2 then cuts the plane into 315 x 309 cells, 52 per row, stored as
                // book*256 + page. Example: x 400 and y 100 give cell 1, which is book 0, page 1,
                // with x 85 and y 100.
                int cellIndex = 52 * (mDot.y / 309) + mDot.x / 315;
                mDot.BookID = cellIndex / 256;
                mDot.PageID = cellIndex % 256;
                mDot.x = mDot.x % 315;
                mDot.y = mDot.y % 309;
            }
        }
        // Seconds from bytes 13-16 times 1000, plus the milliseconds from bytes 17-18.
        mDot.timelong = (long) (buf[13] & 0xFF) + ((buf[14] & 0xFF) << 8) + ((buf[15] & 0xFF) << 16) + ((buf[16] & 0xFF) << 24);
        mDot.timelong *= 1000;
        mDot.timelong += (buf[17] & 0xFF) + ((buf[18] & 0xFF) << 8);
        // Force is mapped through the pen sensitivity setting in PenUtils.
        mDot.force = PenUtils.outputForce(PenUtils.mPenSensitivity, mDot.force);
        if (mDot.fy == 99 && mDot.force > 0) {
        }
    }

    /**
     * 排重并修正后发送数据
     * @param isHave
     * @param curDot
     * @param gCurAngle
     */
    private void sendCorrectDot(Boolean isHave, final Dot curDot, int gCurAngle) {
        //遍历Queue排重
        isQueueHave = false;

        // A dot matching a recent one in counter and all four coordinate parts is dropped.
        // Otherwise it is added to both histories.
        for (Dot mDot : weightRemovalQueue) {
            if (mDot.Counter == curDot.Counter &&
                    mDot.x == curDot.x && mDot.fx == curDot.fx && mDot.y == curDot.y && mDot.fy == curDot.fy) {
                isQueueHave = true;
                BLELogUtil.i("排重  最终 发送的数据 ", "排除掉了! " + curDot.Counter);
                break;
            }
        }

        if (isQueueHave){
            return;
        }else{
            //如果队列的大小达到20
            if (weightRemovalQueue.size() >= 20) {
                // Evicts the oldest, so repeats are caught only within the last 20 accepted dots.
                weightRemovalQueue.poll();
            }
            // The list tops out at 31 entries: one is removed only once it holds more than 30.
            if (cumulativeDot.size() >30){
                cumulativeDot.remove(0);
            }
            BLELogUtil.i("添加了 最终发送的数据 ", "添加了 ! " + curDot.Counter);
            weightRemovalQueue.offer(curDot);
            cumulativeDot.add(curDot);
        }

        //原始数据模式，不进行偏移校正
        if (IsOpenOriginal) {
            // Original mode sends dots without angle correction; openOriginal counts dots since
            // the last typed down.
            if (openOriginal == 0) {
                //第一个dot列表设置为down
                curDot.type = Dot.DotType.PEN_DOWN;
                openOriginal++;
            } else if (curDot.force == 0) {
                //force=0 抬笔
                curDot.type = Dot.DotType.PEN_UP;
                openOriginal = 0;
            } else {
                //其余的列表都设置为move
                openOriginal++;
                curDot.type = Dot.DotType.PEN_MOVE;
            }
            sendPointDot(curDot, isHave);
        } else {
            BLELogUtil.i("PenData", "最终 当前点的数据 未进入优化算法: " + curDot.toString() );
            // CountDot counts every dot that reaches here, including ones later dropped for a zero
            // coordinate.
            CountDot++;

            //优化点的坐标第一步，计算角度
            //落笔的第一个点，或者上一个点力度为1而当前力度大于10时，直接使用当前角度
            if ((!firstDot && curDot.force > 0) || (lastDot != null && lastDot.force == 1 && curDot.force > 10)) {
                //计算角度的偏移量，
                if (PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51 || PenUtils.penDotType == -1 || PenUtils.penDotType == 2) {
                    // The offset is taken from the current angle at a stroke's first pressed dot,
                    // or when force jumps from 1 to over 10. Camera types 2 and -1 use
                    // AngleToOffsetX/Y, types 18, 19 and 51 the New variants, and all other types
                    // the plain ones.
                    if (PenUtils.penDotType == 2 || PenUtils.penDotType == -1) {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                    } else {
                        gAngleOffsetX = AngleUtil.AngleToOffsetNewX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetNewY(gCurAngle) ;
                    }
                } else {
                    gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                    gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                }
                this.gCurAngle = gCurAngle ;
                gPAngle = gCurAngle ;
            } else {
                // Later dots change the offset only for a stable new angle: more than 45 degrees
                // from the angle in use, and within 5 of the previous reading. Example: angle in
                // use 90, previous reading 170, now 172 switches to 172.
                if (AngleUtil.AngleDifferent(gCurAngle, this.gCurAngle) > 45 &&  AngleUtil.AngleDifferent(gCurAngle, gPAngle) < 5) {
                    //计算角度的偏移量，
                    if (PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51 || PenUtils.penDotType == -1 || PenUtils.penDotType == 2) {
                        if (PenUtils.penDotType == 2 || PenUtils.penDotType == -1) {
                            gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                            gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                        } else {
                            gAngleOffsetX = AngleUtil.AngleToOffsetNewX(gCurAngle) ;
                            gAngleOffsetY = AngleUtil.AngleToOffsetNewY(gCurAngle) ;
                        }
                    } else {
                        gAngleOffsetX = AngleUtil.AngleToOffsetX(gCurAngle) ;
                        gAngleOffsetY = AngleUtil.AngleToOffsetY(gCurAngle) ;
                    }
                    this.gCurAngle = gCurAngle ;
                }

                // gPAngle follows readings that move less than 10 degrees at a time.
                if(AngleUtil.AngleDifferent(gCurAngle,gPAngle)<10){
                    gPAngle = gCurAngle ;
                }
            }

            // Splits each offset into whole units and hundredths: 1.37 gives 1 and 37, and a
            // negative offset gives negative parts.
            goxa = (int) gAngleOffsetX;
            goxb = (int) ((gAngleOffsetX - (float) ((int) gAngleOffsetX)) * 100);
            goya = (int) gAngleOffsetY;
            goyb = (int) ((gAngleOffsetY - (float) ((int) gAngleOffsetY)) * 100);

            //1 -- 判断提取过程进行微量偏移
            curDot.x -= goxa;
            // Subtracts the hundredths with borrow or carry. Example: x 10, fx 20 minus 1.37 gives
            // x 9 and fx -17, then fx 83 and x 8, that is 8.83; x stays at 0 or above.
            curDot.fx -= goxb;
            if (curDot.fx < 0) {
                curDot.fx += 100;
                curDot.x--;
                if (curDot.x < 0) {
                    curDot.x = 0;
                }
            } else if (curDot.fx >= 100) {
                curDot.fx -= 100;
                curDot.x++;
            }
            curDot.y -= goya;
            curDot.fy -= goyb;
            if (curDot.fy < 0) {
                curDot.fy += 100;
                curDot.y--;
                if (curDot.y < 0) {
                    curDot.y = 0;
                }
            } else if (curDot.fy >= 100) {
                curDot.fy -= 100;
                curDot.y++;
            }
            BLELogUtil.i("PenData", "penDotType的值 =  " + PenUtils.penDotType);
            BLELogUtil.i("PenData", "最终 当前点的数据 经过了修正后: " + curDot.toString() );

            //x或y为0的点不发送
            if (curDot.x != 0 && curDot.y != 0){
                // ab_x/ab_y receive the corrected position in float units before routing.
                curDot.ab_x = joiningTogether(curDot.x, curDot.fx);
                curDot.ab_y = joiningTogether(curDot.y, curDot.fy);
                sendDot(curDot, isHave);
            }else{
                BLELogUtil.i("排除 最终发送的数据 ", " dot.x == 0 || dot.y == 0 排除掉了!" + curDot.Counter);
            }
        }
    }

    /**
     * 两个int合并为一个float
     *
     * @param i
     * @param f
     * @return
     */
    public float joiningTogether(int i, int f) {
        // Example: 12 and 34 give 12.34; f is in hundredths.
        return (float) i + (float) f / 100;
    }

    /**
     * Routes a corrected dot by force and stroke state: pressed dots start or continue a stroke,
     * and zero force ends it. In split-filtration mode the first two pressed dots are parked in
     * gLastDot and released when the third arrives. Otherwise dots go straight to setDownDot or
     * setMoveDot.
     */
    private void sendDot(Dot dot, final boolean isHave) {
        //坐标小于0时置为0
        if (dot.x < 0) {
            dot.x = 0;
        }
        if (dot.y < 0) {
            dot.y = 0;
        }
        //如果是pen_down
        //==================================================down事件================================================================
        if (dot.force > 0) {
            //如果是第一个down
            if (!firstDot) {
                //如果只有等分优化
                if (isSplitFiltration) {
                    //first数据
                    gLastDot[0] = dot;
                    // downDotIndex keeps the CountDot value of the first dot, so later dots can be
                    // placed as second, third and beyond.
                    downDotIndex = CountDot;
                    firstDot = true;
                } else {
                    //down数据
                    setDownDot(dot, isHave);
                }
                // 如果是第二个move点
            } else {
                //如果只有等分优化
                if (isSplitFiltration) {
                    // The second dot is parked, not sent.
                    if (downDotIndex + 1 == CountDot) {
                        //second数据
                        gLastDot[1] = dot;
                    } else {
                        // Dots from the third on go through optimizationMoveDot; if it throws, the
                        // dot is sent as a plain move.
                        if (downDotIndex + 2 <= CountDot) {
                            try {
                                //third算法，但是判断是否是down点，还不太准确
                                optimizationMoveDot(dot, isHave);
                            } catch (Exception e) {
                                e.printStackTrace();
                                BLELogUtil.e("异常报错", "最终 数据" + dot.Counter + "  异常报错  ");
                                //down数据之后的move数据
                                setMoveDot(dot, isHave);
                            }
                        }
                    }
                } else {
                    //down数据之后的move数据
                    setMoveDot(dot, isHave);
                }
            }
        }
        //抬笔事件
        else {
            // setUpDot ends the stroke only if one is open.
            setUpDot(dot, isHave);
        }
    }

    /**
     * Handles the third and later pressed dots of a split-filtration stroke. At the third, it
     * sends the parked down and second dot, then this one. After that it measures the last two
     * steps (oldLastDot to lastDot, and lastDot to this dot). It may snap slow-writing dots onto
     * the last dot, and it drops a dot after a large jump; the next dot then clears the flag and
     * passes.
     */
    private void optimizationMoveDot(Dot dot, boolean isHave) {
        //如果是第二个点数
        if (downDotIndex + 2 == CountDot) {
            //down数据
            setDownDot(gLastDot[0], isHave);
            //second数据
            setMoveDot(gLastDot[1], isHave);
            // The parked down and second dot go first, so the stroke starts in order.
            setMoveDot(dot, isHave);
        } else if (downDotIndex + 2 < CountDot) {
            double dist12;
            double dist23;
            //赋值最后的列表
            gLastDot[0] = oldLastDot;
            // Fills the window for getAngleByThreeP and the two step lengths.
            gLastDot[1] = lastDot;
            gLastDot[2] = dot;
            //calculate distance
            dist12 = getSqrt(gLastDot[1], gLastDot[0]);
            dist23 = getSqrt(gLastDot[2], gLastDot[1]);
            // Every step length is recorded for the slow-writing sums.
            moveDotQueueDits.add(dist23);
            double angleP = getAngleByThreeP();

            BLELogUtil.i("PenData","第四点开始  数据" + dot.Counter + " / dist12 = " + dist12 + " / dist23 = " + dist23 + " / isMoveCumulative = " + isMoveCumulative );

            // Slow writing (force 1, the Constants flag set, not drawing). A dot is snapped onto
            // the last dot when the stroke has over 13 steps, this step is under the Constants
            // unit distance, and the last five steps sum under 0.9. It is also snapped when, after
            // a force-1 dot, it turns over 20 degrees with a step between 0.2 and 3 that is at
            // least twice the previous step.
            if (//如果是龟速数据
                    ((dot.force == 1) && (Constants.isTurtleSpeedWrite == 1)) && (!isDrawStoke)) {
                //如果数量大于13，并且距离小于阈值，并且滑动平均小于阈值
                if ((moveDotQueueDits.size() > 13) &&
                        ((dist23) < (Constants.getXdistPerunit()))
                                && (getMoveDotQueueDits() < 0.9)
                ) {
                    BLELogUtil.e("计算Move", " 这种情况下不要up点 dist23 = " + dist23 + " / counter = " + dot.Counter);
                    dot.x = lastDot.x;
                    dot.fx = lastDot.fx;
                    dot.y = lastDot.y;
                    dot.fy = lastDot.fy;
                    dot.ab_x = lastDot.ab_x;
                    dot.ab_y = lastDot.ab_y;
                    // 抬笔笔画平滑
                } else if ((lastDot.force == 1) && (getAngleByThreeP() > 20) && (dist23 > 0.2) && dist23 < 3 && dist23 / dist12 >= 2) {
                    dot.x = lastDot.x;
                    dot.fx = lastDot.fx;
                    dot.y = lastDot.y;
                    dot.fy = lastDot.fy;
                    dot.ab_x = lastDot.ab_x;
                    dot.ab_y = lastDot.ab_y;
                    BLELogUtil.e("计算Move", "两个up点夹角不对  比值不对 getAngleByThreeP() = " + getAngleByThreeP() + " / dist23 = " + dist23 + " / dist12 = " + dist12);
                }
            }
            // A dot following a dropped one passes and clears the flag.
            if (isMoveCumulative) {
                isMoveCumulative = false;
            } else if (dist23 > gFlyDist * 5) {
                // A step over 40 units (gFlyDist * 5) drops this dot.
                BLELogUtil.e("计算Move", " lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                //距离过大，丢弃该点
                isMoveCumulative = true;
                return;
            } else if ((dist12 < 0.1) && (dist23 > 0.8) && !isMoveCumulative) {
                // A step over 0.8 after a step under 0.1, with a turn over 40 degrees, also drops
                // this dot.
                if (angleP > 40) {
                    isMoveCumulative = true;
                    BLELogUtil.e("计算Move", " isMoveCumulative为false 非前三点 第四点距离第三点太远了 dist12 =  " + dist12 + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                    return;
                }
            } else if (dot.Counter > 1 && ((dot.Counter - lastDot.Counter) == 2) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            } else if ((dot.Counter == 1) && (lastDot.Counter == 246) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            } else if ((dot.Counter == 0) && (lastDot.Counter == 245) && (dist23 > 1) && isMoveCumulative) {
                BLELogUtil.e("计算Move", " 不是连续数据  lastDot.Counter = " + lastDot.Counter + " / dist23 = " + dist23 + " / dot.Counter = " + dot.Counter);
                isMoveCumulative = true;
                return;
            }
            //down数据之后的move数据
            setMoveDot(dot, isHave);
        }


    }

    /**
     * Distance between two dots in float units (whole + hundredths). A missing dot gives 0.0001,
     * so callers can still divide by the result.
     */
    private double getSqrt(Dot dot2, Dot dot1) {
        if (dot1 == null || dot2 == null) {
            return 0.0001;
        }
        return Math.sqrt(((joiningTogether(dot2.x, dot2.fx) - joiningTogether(dot1.x, dot1.fx)) * (joiningTogether(dot2.x, dot2.fx) - joiningTogether(dot1.x, dot1.fx))
                + (joiningTogether(dot2.y, dot2.fy) - joiningTogether(dot1.y, dot1.fy)) * (joiningTogether(dot2.y, dot2.fy) - joiningTogether(dot1.y, dot1.fy))
        ));
    }

    /**
     * 移动平均计算
     *
     * @return 移动平局的计算结果
     */
    private double getMoveDotQueueDits() {
        // Returns the sum, not the mean, of the last five step lengths: five steps of 0.2 give
        // 1.0. It reads five entries, and both callers use it only when more than 13 are recorded.
        int index = moveDotQueueDits.size() - 1;
        double MoveDotQueueDit = 0;
        while (index >= moveDotQueueDits.size() - 5) {
            MoveDotQueueDit += moveDotQueueDits.get(index);
            index--;
        }
        return MoveDotQueueDit;
    }


    /**
     * Ends a stroke. Short strokes, with fewer than four dots in cumulativeDot, are first replayed
     * as a down and moves. If a stroke is open, the up may be snapped onto the last dot, gets
     * PEN_UP, and goes out through sendCountPointDot in split-filtration mode or straight to
     * sendPointDot otherwise.
     */
    private void setUpDot(Dot dot, boolean isHave) {
        double dist = 0;
        double dist23;
        //计算是否能填补累计队列
        if (cumulativeDot.size() < 4){
            BLELogUtil.i(" 数量不够进入这里", "数量 = " + cumulativeDot.size());
            for (int i = 0; i < cumulativeDot.size(); i++)
            {
                if (i == 0){
                    setDownDot(cumulativeDot.get(0), isHave);
                }else{
                    setMoveDot(cumulativeDot.get(i), isHave);
                }
            }
        }
        // With firstDot false no stroke is open, so the up is not sent.
        if (firstDot) {
            if (isSplitFiltration) {
                //如果工作过程中几个点都没写出来提笔
                if ((oldLastDot != null) && (lastDot != null)) {
                    //...........................计算优化........................START
                    gLastDot[0] = oldLastDot;
                    gLastDot[1] = lastDot;
                    gLastDot[2] = dot;
                    dist = getSqrt(gLastDot[1], gLastDot[0]);
                    dist23 = getSqrt(gLastDot[2], gLastDot[1]);
                    // An up whose Y fraction is 99 is placed on the last dot.
                    if ((dot.fy == 99)) {
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                    } else if (
                            //如果是龟速数据并且是写出来的数据
                            (moveDotQueueDits.size() > 13) && (Constants.isTurtleSpeedWrite == 1) && (getMoveDotQueueDits() < 1.5)) {
                        // Slow writing: more than 13 steps whose last five sum under 1.5 keep the
                        // up on the last dot.
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                        BLELogUtil.e("计算Move", " up中  --- > 这种情况下不要up点 dist23 = " + dist23 + " / counter = " + dot.Counter);
                    } else if ((gLastDot[1].force == 1) && (getAngleByThreeP() > 25 || dist23 > gFlyDist) && (dist23 < 0.25)) {
                        BLELogUtil.e("计算Move", " up点的距离 getAngleByThreeP() = " + getAngleByThreeP() + " / dist23 = " + dist23);
                        // After a force-1 dot, a final step under 0.25 units with a turn over 25
                        // degrees also keeps the up on the last dot.
                        dot.x = lastDot.x;
                        dot.fx = lastDot.fx;
                        dot.y = lastDot.y;
                        dot.fy = lastDot.fy;
                        dot.ab_x = lastDot.ab_x;
                        dot.ab_y = lastDot.ab_y;
                    }
                    //...........................计算优化........................END1
                }

                // Clearing firstDot lets the next pressed dot start a new stroke.
                firstDot = false;
                dot.type = Dot.DotType.PEN_UP;
                lastDot = dot;

                sendCountPointDot(dot, isHave);

            } else {
                firstDot = false;
                dot.type = Dot.DotType.PEN_UP;
                lastDot = dot;

                sendPointDot(dot, isHave);
            }
        }
    }

    /**
     * Sends a pressed dot as a move of the open stroke, but only if it lies on the book and page
     * that setDownDot recorded; otherwise it is dropped. lastDistence is the larger axis step plus
     * one, and fx/100 is integer division, so fractions add nothing: x going from 10 to 12 gives
     * 3.
     */
    private void setMoveDot(Dot dot, boolean isHave) {
        //判断是否页码和BookID相等
        if (gCurPageID == dot.PageID && gCurBookID == dot.BookID) {
            gCurBookID = dot.BookID;
            gCurPageID = dot.PageID;
            dot.type = Dot.DotType.PEN_MOVE;
            //计算两点之间的距离
            lastDistence = Math.max(Math.abs((dot.x + dot.fx / 100) - (lastDot.x + lastDot.fx / 100)), Math.abs((dot.y + dot.fy / 100) - (lastDot.y + lastDot.fy / 100))) + 1;
            //点的fy过滤掉,如果没有可以保留切割的左点,判断是否是切割点
            if ((dot.fy == 99) && isSplitFiltration) {
            } else {
                // In split-filtration mode, a dot with Y fraction 99 is neither recorded nor sent.
                oldLastDot = lastDot;
                lastDot = dot;
                // Trims the step history to stay near 20 entries.
                if (moveDotQueueDits.size() >= 20) {
                    moveDotQueueDits.remove(0);
                }
                if (isSplitFiltration) {
                    sendCountPointDot(dot, isHave);
                } else {
                    sendPointDot(dot, isHave);
                }
            }
        }
    }

    /**
     * Starts a stroke: it records the book and page that setMoveDot then requires, and makes this
     * dot the stroke's last dot.
     */
    private void setDownDot(Dot dot, boolean isHave) {
        firstDot = true;
        gCurBookID = dot.BookID;
        gCurPageID = dot.PageID;
        dot.type = Dot.DotType.PEN_DOWN;
        lastDot = dot;
        lastDistence = 1;
        if (isSplitFiltration) {
            sendCountPointDot(dot, isHave);
        } else {
            sendPointDot(dot, isHave);
        }
    }

    /**
     * Split-filtration output. A dot with no type and no force is ignored. Camera types 18, 19 and
     * 51 with the PenUtils algorithm flag get the extra smoothing; the rest go straight to
     * threePointCenter.
     */
    private void sendCountPointDot(Dot dot, boolean bIsOnline) {
        if (dot.type == null && dot.force == 0) {
            return;
        }
        if ((PenUtils.penDotType == 18 ||
                PenUtils.penDotType == 19 || PenUtils.penDotType == 51) && PenUtils.is8ClockAlgorithm) {
            sendAlgorithmDot(dot, bIsOnline);
        } else {
            if (dot.ab_x == 0 && dot.ab_y == 0) {
                dot.ab_x = joiningTogether(dot.x, dot.fx);
                dot.ab_y = joiningTogether(dot.y, dot.fy);
            }
            threePointCenter(dot, bIsOnline);
        }
    }

    /**
     * Straight-line distance between the float positions ab_x/ab_y.
     */
    public double getDotDist(Dot dot, Dot oldDot) {
        return Math.sqrt((dot.ab_x - oldDot.ab_x) * (dot.ab_x - oldDot.ab_x) + (dot.ab_y - oldDot.ab_y) * (dot.ab_y - oldDot.ab_y));
    }

    /**
     * With the heavy-down option, each middle dot becomes the plain mean of itself and its
     * neighbours (10, 11 and 15 give 12), and the oldest dot moves on. An up flushes the rest. A
     * stroke must begin with a PEN_DOWN, which creates the queue.
     */
    private void sendAlgorithmDot(Dot dot, boolean bIsOnline) {
        if (dot.type == Dot.DotType.PEN_DOWN) {
            // Decided only at a down: a down pressed harder than 180 turns the option on, and
            // moves and ups keep that choice for the stroke.
            isAlgorithm = dot.force > 180;
        }
        if (isAlgorithm) {
            if (dot.type == Dot.DotType.PEN_DOWN) {
                migrationDotQueue3 = new ArrayList<>();
                migrationDotQueue3.add(dot);
            } else if (dot.type == Dot.DotType.PEN_MOVE) {
                migrationDotQueue3.add(dot);
                if (migrationDotQueue3.size() == 3) {
                    Dot dotA = migrationDotQueue3.get(0);
                    Dot dotB = migrationDotQueue3.get(1);
                    Dot dotC = migrationDotQueue3.get(2);
                    dotB.ab_x = (dotA.ab_x + dotB.ab_x + dotC.ab_x) / 3;
                    dotB.ab_y = (dotA.ab_y + dotB.ab_y + dotC.ab_y) / 3;
                    floatingPointAlgorithm(dotA, bIsOnline);
                    migrationDotQueue3.remove(0);
                }
            } else if (dot.type == Dot.DotType.PEN_UP) {
                // On an up, the queued dots and then the up pass on in order.
                if ((migrationDotQueue3 != null) && (migrationDotQueue3.size() > 0)) {
                    for (Dot otherDot : migrationDotQueue3) {
                        floatingPointAlgorithm(otherDot, bIsOnline);
                    }
                }
                floatingPointAlgorithm(dot, bIsOnline);
            }
        } else {
            floatingPointAlgorithm(dot, bIsOnline);
        }
    }


    /**
     * Types other than 18, 19 and 51, or the algorithm flag off, go straight to threePointCenter.
     * Otherwise each middle dot gets a 1-2-1 weighted average and feeds addDotCenter, with the
     * same queue handling as sendAlgorithmDot.
     */
    private void floatingPointAlgorithm(Dot dot, boolean bIsOnline) {
        if ((PenUtils.penDotType != 18 && PenUtils.penDotType != 19 && PenUtils.penDotType != 51) || !PenUtils.is8ClockAlgorithm) {
            threePointCenter(dot, bIsOnline);
        } else {
            if (dot.type == Dot.DotType.PEN_DOWN) {
                migrationDotQueue2 = new ArrayList<>();
                migrationDotQueue2.add(dot);
            } else if (dot.type == Dot.DotType.PEN_MOVE) {
                migrationDotQueue2.add(dot);
                if (migrationDotQueue2.size() == 3) {
                    Dot dotA = migrationDotQueue2.get(0);
                    Dot dotB = migrationDotQueue2.get(1);
                    Dot dotC = migrationDotQueue2.get(2);
                    //x2=(x0+x1)/2 y2=(y0+y1)/2
                    float x2 = (dotA.ab_x + dotB.ab_x) / 2;
                    // The middle dot becomes (A + 2B + C) / 4, so 10, 11 and 15 give 11.75. The
                    // smoothed value is what the next window sees as its first dot.
                    float y2 = (dotA.ab_y + dotB.ab_y) / 2;
                    float x4 = (dotC.ab_x + dotB.ab_x) / 2;
                    float y4 = (dotC.ab_y + dotB.ab_y) / 2;
                    dotB.ab_x = (x2 + x4) / 2;
                    dotB.ab_y = (y2 + y4) / 2;
                    goMigrationAlgorithm(dotA, bIsOnline);
                    migrationDotQueue2.remove(0);
                }
            } else if (dot.type == Dot.DotType.PEN_UP) {
                if ((migrationDotQueue2 != null) && (migrationDotQueue2.size() > 0)) {
                    for (Dot otherDot : migrationDotQueue2) {
                        goMigrationAlgorithm(otherDot, bIsOnline);
                    }
                }
                goMigrationAlgorithm(dot, bIsOnline);
            }
        }
    }

    private void goMigrationAlgorithm(Dot dot, boolean bIsOnline) {
        addDotCenter(dot, bIsOnline);
    }


    /**
     * Builds a move dot at the midpoint of two dots' float positions, with the second dot's other
     * fields. A zero force becomes 2, so an inserted point is never typed as an up.
     */
    private Dot copyDot(Dot dot, Dot dot2) {
        Dot dot3 = new Dot(dot2.Counter, dot2.SectionID, dot2.OwnerID, dot2.BookID, dot2.PageID, dot2.timelong,
                dot2.x, dot2.y, dot2.fx, dot2.fy, (dot2.force == 0 ? 2 : dot2.force), dot2.angle, Dot.DotType.PEN_MOVE);
        dot3.ab_x = (dot.ab_x + dot2.ab_x) / 2;
        dot3.ab_y = (dot.ab_y + dot2.ab_y) / 2;
        return dot3;
    }

    private List<Dot> copyDot(Dot dot, Dot dot2, int count) {
        Dot dot3 = new Dot(dot2.Counter + 300, dot2.SectionID, dot2.OwnerID, dot2.BookID, dot2.PageID, dot2.timelong,
                dot2.x, dot2.y, dot2.fx, dot2.fy, (dot2.force == 0 ? 2 : dot2.force), dot2.angle, Dot.DotType.PEN_MOVE);
        List<Dot> dotValues = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            dot3.ab_x = ((dot.ab_x + dot2.ab_x) * i / count) * 2;
            dot3.ab_y = ((dot.ab_y + dot2.ab_y) * i / count) * 2;
            dotValues.add(dot3);
        }
        return dotValues;
    }

    /**
     * Feeds the first smoother, filling long gaps first. After a step over 0.3 units from
     * oldLastDot, three points at a quarter, a half and three quarters go in before the dot; after
     * a step over 0.1, one midpoint does. Smoothed dots come back through smoothAlgorithmCallback
     * into threePointCenter.
     */
    private void addDotCenter(Dot dot, boolean bIsOnline) {
        if (dot.type == Dot.DotType.PEN_DOWN) {
            mSmoothAlgorithm1.smooth5Algorithm(dot, bIsOnline, smoothAlgorithmCallback);
        } else if (dot.type == Dot.DotType.PEN_MOVE || dot.type == Dot.DotType.PEN_UP) {
            // getSqrt measures x and fraction fields, not ab_x/ab_y. With no oldLastDot it returns
            // 0.0001, so nothing is inserted.
            double dist = getSqrt(dot, oldLastDot);
            if (dist > 0.3) {
                List<Dot> dotValues = new ArrayList<>();
                List<Dot> cacheDot = new ArrayList<>();
                addQuarterDots(dotValues, dot);
                cacheDot.addAll(dotValues);
                for (Dot dot1 : cacheDot) {
                    mSmoothAlgorithm1.smooth5Algorithm(dot1, bIsOnline, smoothAlgorithmCallback);
                }

            } else if (dist > 0.1) {
                Dot dot2 = copyDot(oldLastDot, dot);
                mSmoothAlgorithm1.smooth5Algorithm(dot2, bIsOnline, smoothAlgorithmCallback);
            }
            mSmoothAlgorithm1.smooth5Algorithm(dot, bIsOnline, smoothAlgorithmCallback);
        }

    }

    /**
     * Example: oldLastDot at 10 and dot at 11 give 10.25, 10.5 and 10.75, added in that order.
     */
    private void addQuarterDots(List<Dot> dotValues, Dot dot) {
        Dot dot3 = copyDot(oldLastDot, dot);
        Dot dot1 = copyDot(oldLastDot, dot3);
        Dot dot8 = copyDot(dot3, dot);
        dotValues.add(dot1);
        dotValues.add(dot3);
        dotValues.add(dot8);
    }


    /**
     * Final smoothing before output. A down starts a new window. Each move fills it to three,
     * replaces the middle dot by (A + 2B + C) / 4, and sends the oldest. An up sends what remains,
     * then itself. Output lags two dots behind input, and a move must follow a down, which creates
     * the window.
     */
    private void threePointCenter(Dot dot, boolean bIsOnline) {
        if (dot.type == Dot.DotType.PEN_DOWN) {
            migrationDotQueue = new ArrayList<>();
            migrationDotQueue.add(dot);
        } else if (dot.type == Dot.DotType.PEN_MOVE) {
            migrationDotQueue.add(dot);
            if (migrationDotQueue.size() == 3) {
                Dot dotA = migrationDotQueue.get(0);
                Dot dotB = migrationDotQueue.get(1);
                Dot dotC = migrationDotQueue.get(2);
                //x2=(x0+x1)/2 y2=(y0+y1)/2
                float x2 = (dotA.ab_x + dotB.ab_x) / 2;
                float y2 = (dotA.ab_y + dotB.ab_y) / 2;
                float x4 = (dotC.ab_x + dotB.ab_x) / 2;
                float y4 = (dotC.ab_y + dotB.ab_y) / 2;
                dotB.ab_x = (x2 + x4) / 2;
                dotB.ab_y = (y2 + y4) / 2;
                sendPointDot(dotA, bIsOnline);
                migrationDotQueue.remove(0);
            }
        } else if (dot.type == Dot.DotType.PEN_UP) {
            // If no down has created the window yet, only the up is sent.
            if ((migrationDotQueue != null) && (migrationDotQueue.size() > 0)) {
                for (Dot otherDot : migrationDotQueue) {
                    sendPointDot(otherDot, bIsOnline);
                }
            }
            sendPointDot(dot, bIsOnline);
        }
    }

    /**
     * Last step before output. A pen up resets the stroke state that sendCorrectDot and sendDot
     * share: the dot count, the first-dot flag and the three histories.
     */
    private void sendPointDot(Dot dot, boolean bIsOnline) {
        if (dot.type == Dot.DotType.PEN_UP) {
            CountDot = 0;
            firstDot = false;
            moveDotQueueDits.clear();
            cumulativeDot.clear();
            weightRemovalQueue.clear();
        }
        // A dot with no float position gets one from x and fx. Otherwise x and fx are rebuilt from
        // the smoothed float, so 12.345 gives x 12 and fx 34.
        if (dot.ab_x == 0 && dot.ab_y == 0) {
            dot.ab_x = joiningTogether(dot.x, dot.fx);
            dot.ab_y = joiningTogether(dot.y, dot.fy);
        } else {
            dot.x = (int) dot.ab_x;
            dot.y = (int) dot.ab_y;
            dot.fx = (int) ((dot.ab_x - dot.x) * 100);
            dot.fy = (int) ((dot.ab_y - dot.y) * 100);

        }
        sendSDKDot(dot, bIsOnline);
    }

    /**
     * Test mode goes only to the test listener, is dropped if none is set, and keeps the dot's
     * counter. Normal mode renumbers the dot and calls TQLPenSignal, separating live and offline
     * dots.
     */
    private void sendSDKDot(Dot _dot, boolean bIsOnline) {
        if (PenCommAgent.mDotTest) {
            if (onTestDataListener == null) return;
            onTestDataListener.onReceiveNumber();
            if (bIsOnline) {
                onTestDataListener.onReceiveDotTest(_dot);
            } else {
                onTestDataListener.onReceiveOfflineStrokesTest(_dot);
            }
        } else {
            // Renumbering makes the listener see one continuous counter.
            setDotCounter(_dot);
            BLELogUtil.i("PenData", (Looper.getMainLooper() == Looper.myLooper()) + " /最终发送的数据 :" + _dot.toString() + ",bIsOnline:" + bIsOnline);
            if (bIsOnline) {
                penSignal.onReceiveDot(_dot);
            } else {
                penSignal.onReceiveOfflineStrokes(_dot);//离线数据
            }
        }

    }

    /**
     * 设置填充点索引值
     */
    private void setDotCounter(Dot _dot) {
        // Counts 1, 2, ... 255, then 0, and on again. The counter is static, so numbering runs
        // across strokes.
        if (dotCounter == 255)
            dotCounter = 0;
        else
            dotCounter++;
        _dot.Counter = dotCounter;
    }


    /**
     * Angle in degrees (0 to 180) between step gLastDot[0]→[1] and step [1]→[2]: 0 for a straight
     * line, 90 for a right turn. All three slots must be filled. If two dots coincide the result
     * is NaN, so every > test on it is false.
     */
    public double getAngleByThreeP() {//算出任意相邻三个点的夹角
        float x1 = joiningTogether(gLastDot[0].x, gLastDot[0].fx), y1 = joiningTogether(gLastDot[0].y, gLastDot[0].fy);
        float x2 = joiningTogether(gLastDot[1].x, gLastDot[1].fx), y2 = joiningTogether(gLastDot[1].y, gLastDot[1].fy);
        float x3 = joiningTogether(gLastDot[2].x, gLastDot[2].fx), y3 = joiningTogether(gLastDot[2].y, gLastDot[2].fy);
        double a = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        double b = Math.sqrt(Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2));
        double c = (x2 - x1) * (x3 - x2) + (y2 - y1) * (y3 - y2);
        // The dot product divided by both lengths is the cosine of the turn.
        double d = c / (a * b);
        d = Math.acos(d);
        d = d * 180 / Math.PI;
        return d;
    }

    /**
     * Switches sendCorrectDot between typing raw dots by force and the full correction path.
     */
    public void setOpenOriginal(boolean openOriginal) {
        IsOpenOriginal = openOriginal;
    }

    public void setDrawStoke(boolean drawStoke) {
        isDrawStoke = drawStoke;
    }

    public void setOnTestDataListener(OnTestDataListener onTestDataListener) {
        this.onTestDataListener = onTestDataListener;
    }

    /**
     * In split-filtration mode, native results with dotType 3 go only to the test listener, live
     * or offline.
     */
    private void sendPointDotNDK(Dot dot, boolean bIsOnline) {
        if (onTestDataListener == null) return;
        if (bIsOnline) {
            onTestDataListener.onReceiveDotNDK(dot);
        } else {
            onTestDataListener.onReceiveOfflineStrokesNDK(dot);
        }
    }

    private void sendPointDotLinK(Dot dot, boolean bIsOnline) {
        if (onTestDataListener == null) return;

        if (onTestDataListener != null) {
            if (bIsOnline) {
                onTestDataListener.onReceiveDotLinK(dot);
            } else {
                onTestDataListener.onReceiveOfflineStrokesLinK(dot);
            }
        }
    }


    /**
     * Hands a raw packet to the native decoder after making sure the callback is registered and
     * the pen type is configured; decoded dots return through sendNdkDot. currentIsOnline is kept
     * for sendNdkDot. Exceptions are logged, not rethrown.
     */
    public void splitNdk(byte[] ndkData, boolean currentIsOnline) {
        try {
            this.currentIsOnline = currentIsOnline;
            setNdkPenType();
            NdkUtil.INSTANCE.Analysis(ndkData, currentIsOnline);
        } catch (Exception e) {
            Log.e("捕捉NDK异常", "捕捉jni异常 e = " + e.toString());
        }
    }

    /**
     * Configures the native decoder for the current pen. With an unknown type (-1), only the first
     * call ever sets defaults: pen 8, camera 19, jitter levelling and concentration on. A changed
     * known type sets both types and turns those two features on for camera types 18, 19 and 51,
     * off for others.
     */
    public void setNdkPenType() {
        if (mReceiveDotCallBack == null) {
            setNdkCallBack();
        }
        // Because of the short-circuit, changePen runs only for a known type, and then also stores
        // that type.
        if (PenUtils.penDotType == -1 || !changePen()) {
            if (lastPenType == -1 && PenUtils.penDotType == -1) {
                lastPenType = 8;
                lastPenCameraType = 19;
                NdkUtil.INSTANCE.SetOpenJitteleveling(true, 5, 10);
                NdkUtil.INSTANCE.SetOpenConcentrated(true, 0.05F);
                NdkUtil.INSTANCE.SetSmartPenType(lastPenType);
                NdkUtil.INSTANCE.SetSmartPenOIDType(lastPenCameraType);

            }
        } else {
            // Camera types 18, 19 and 51 get jitter levelling and concentration; other types have
            // both turned off.
            boolean is8Clock = PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51;
            NdkUtil.INSTANCE.SetSmartPenType(PenUtils.mPenType);
            NdkUtil.INSTANCE.SetSmartPenOIDType(PenUtils.penDotType);
            NdkUtil.INSTANCE.SetOpenJitteleveling(is8Clock, 5, 10);
            NdkUtil.INSTANCE.SetOpenConcentrated(is8Clock, 0.05F);
        }
    }

    /**
     * Creates the static callback and registers it with NdkUtil; setNdkPenType calls this only
     * while none exists.
     */
    public void setNdkCallBack() {
        mReceiveDotCallBack = new ReceiveDotCallBack() {
            @Override
            public void onReceiveDotCallBack(int sectionId, int ownerId, int noteIdOrpageId, int pageId, int x, int y, int fx, int fy, int counter, int force, long timelong, int angle, float ab_x, float ab_y, int penModel, int dotType) {
                // The native callback's parameters come in a different order from sendNdkDot's (x,
                // fx, y, fy, then counter, angle and so on), so each value is passed by name.
                sendNdkDot(sectionId, ownerId, noteIdOrpageId, pageId, x, fx, y, fy, counter, angle, penModel, ab_x, ab_y, force, timelong, dotType);
            }
        };

        NdkUtil.INSTANCE.RegisteronReceiveDotCallBack(mReceiveDotCallBack);

    }

    /**
     * Builds a Dot from native output and types it. For dotType 3, penModel 0 is a down and 1 a
     * move; 2 is an up, but only the third one in a row becomes PEN_UP. Other dot types update
     * lastDot and oldLastDot, promote a pressed move after an up to a down, and go out only in
     * split-filtration mode.
     */
    public void sendNdkDot(int sectionId, int ownerId, int noteIdOrpageId, int pageId, int x, int fx, int y, int fy, int counter, int angle, int penModel, float ab_x, float ab_y, int force, long timelong, int dotType) {
        Dot dot = new Dot();
        dot.SectionID = sectionId;
        dot.OwnerID = ownerId;
        dot.BookID = noteIdOrpageId;
        dot.PageID = pageId;
        dot.Counter = counter;
        dot.x = x;
        dot.fx = fx;
        dot.y = y;
        dot.fy = fy;
        dot.force = force;
        dot.angle = angle;
        dot.ab_x = ab_x;
        dot.ab_y = ab_y;
        dot.timelong = timelong;
        // dotType 3 dots go out at once: to the NDK test callbacks in split-filtration mode,
        // otherwise to sendSDKDot.
        if (dotType == 3) {
            switch (penModel) {
                case 0:
                    ndkNumber = 0;
                    lastDot = null;
                    dot.type = Dot.DotType.PEN_DOWN;
                    break;
                case 1:
                    dot.type = Dot.DotType.PEN_MOVE;
                    break;
                case 2:
                    // Example: down, move, up, up, up gives down, move, move, move, up; a down
                    // resets the count.
                    ndkNumber++;
                    if (ndkNumber >= 3) {
                        dot.type = Dot.DotType.PEN_UP;
                    } else {
                        dot.type = Dot.DotType.PEN_MOVE;
                    }
                    break;
            }
            if (isSplitFiltration) {
                sendPointDotNDK(dot, currentIsOnline);
            } else {
                sendSDKDot(dot, currentIsOnline);
            }
        } else {
            // lastDot and oldLastDot follow the native stream, so the promotion test below can see
            // the previous dot's type.
            switch (penModel) {
                case 0:
                    dot.type = Dot.DotType.PEN_DOWN;
                    lastDot = dot;
                    break;
                case 1:
                    dot.type = Dot.DotType.PEN_MOVE;
                    oldLastDot = lastDot;
                    lastDot = dot;
                    break;
                case 2:
                    dot.type = Dot.DotType.PEN_UP;
                    oldLastDot = lastDot;
                    lastDot = dot;
                    break;
            }

            // a pressed move right after a pen-up starts a new stroke
            if (oldLastDot != null && (oldLastDot.type == Dot.DotType.PEN_UP && dot.force > 0)) {
                if (lastDot != null && (lastDot.type == Dot.DotType.PEN_MOVE))
                    dot.type = Dot.DotType.PEN_DOWN;
            }
            // Dots of other types (the decoder's filtered dots) are sent, to the link listener and
            // the SDK output, only when split filtration is on. Otherwise they are dropped here.
            if (isSplitFiltration) {
                sendPointDotLinK(dot, currentIsOnline);
                sendSDKDot(dot, currentIsOnline);
            }
        }
    }

    /**
     * split sets this flag to false and splitFiltration to true on each call, so the last packet
     * routine used also decides how sendDot, setMoveDot and sendNdkDot route dots.
     */
    public void setIsSplitFiltration(boolean splitFiltration) {
        isSplitFiltration = splitFiltration;
    }
}
