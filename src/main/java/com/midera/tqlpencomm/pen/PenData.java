package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.filter.SmoothAlgorithm;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.ndk.ReceiveDotCallBack;
import com.midera.tqlpencomm.util.DotFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

/**
 * Holds the pen-stroke decoding and smoothing state shared by one process. Only one instance
 * exists, built by getInstance, so every field here is shared by all callers of that instance.
 */
public class PenData {
    private static final String TAG = "PenData";
    /**
     * SimpleDateFormat is not thread-safe. Concurrent use of this shared instance needs outside
     * locking.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static boolean firstDot;
    // 主动断线标记flag
    private boolean currentIsOnline;
    private TQLPenSignal penSignal;
    private OnTestDataListener onTestDataListener;
    private int color;
    private byte gPt3Counter;
    private int sendPageSize;
    private int gAbsX;
    private int gAbsY;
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
     * Fixed 62-byte work buffer for compressed packets. Input longer than this will not fit.
     */
    private byte[] g_CompressData = new byte[62];
    private int gThresholdAngle = 30;
    private int gThresholdTimes = 6;
    /**
     * Distance threshold for a turning point, measured as movement of the centroid.
     * gThresholdAngle and gThresholdTimes set the matching angle and repeat limits.
     */
    private int gThresholdDist = 10;//拐点距离：重心移动
    private int gUCounter;
    private int gxPID;
    private int gyPID;
    private int g2ndAngle;
    private int[] gAngleDiff = new int[2];
    private int pointZ;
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


    private float gMUpX;
    private float gMUpY;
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

    private int gPenUpPtNo = 0;
    private int ndkNumber;

    private int gMPrevCounter;
    private int gMCurCounter;
    private int gPreAbsX;
    private int gPreAbsY;
    private String gPreStatus;
    private long gPt3TimeLong;
    private long downSystemTime;
    private static int dotCounter;
    private int downDotIndex;
    private int gSPtCnt;
    private float[] gSPtX = new float[4];
    private float[] gSPtY = new float[4];
    private int sendPenTypeInt;
    private boolean sendPenOffset;
    private int gPtPos = 0;
    private float[] pointX123 = new float[5];
    private float[] pointY123 = new float[5];
    private float[] pointX123New = new float[5];
    private float[] pointY123New = new float[5];
    private boolean isChange;
    private boolean gbUpGot = false;
    private boolean gbDownGot = false;
    private int gLongFlyState = 0;
    private boolean isDrawStoke;
    /**
     * The value -1 means no page or book seen yet, so the first real ID always differs from it.
     */
    private int gCurPageID = -1;
    private int gCurBookID = -1;
    /**
     * Buffer of the first five dots of a stroke. gbFirstDotsFly flags each slot in parallel, so
     * both arrays must keep the same length.
     */
    private Dot[] gFirstDots = new Dot[5];
    private boolean[] gbFirstDotsFly = new boolean[5];
    private int gFirstDotsCnt = 0;
    private int gFirstDotsCheckState = 0;
    private boolean gbFirstDotsUp = false;
    private int gThresholdUpAngle = 65;
    private double gFlyDist = 8;
    private float lastDownX = 0;
    private float lastDownY = 0;
    private boolean isNeedFiveCheck = false;
    private boolean gbAbsXYSet = false;
    private int gPID;
    private int gXYDataFormat = 1;
    private long systemTime = 0;
    private boolean isMoveCumulative;
    private boolean isQueueHave;//是否队列还有数据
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

    private Dot lastDot = null;
    private Dot oldLastDot = null;
    private double lastDistence = 1;
    private double distence = 1;
    private int CountDot = 0;
    public DotFilter dot_filterx = new DotFilter();
    public DotFilter dot_filtery = new DotFilter();

    private Queue<Dot> weightRemovalQueue = new LinkedList<Dot>();

    private Queue<Dot> weightRemovalQueue2 = new LinkedList<Dot>();//去重第二组队列
    private List<Double> moveDotQueueDits = new ArrayList<Double>();
    private List<Dot> cumulativeDot = new ArrayList<Dot>();

    private Dot[] gLastDot = new Dot[4];
    private boolean IsOpenOriginal = false;
    private int lastPenType = -1;
    private int lastPenCameraType = -1;
    private int openOriginal;
    private static PenData mPenData;

    private PenCommAgent penCommAgent;
    private SmoothAlgorithm mSmoothAlgorithm1;
    private SmoothAlgorithm mSmoothAlgorithm2;
    private SmoothAlgorithm mSmoothAlgorithm3;
    private Random random = new Random();
    private static ReceiveDotCallBack mReceiveDotCallBack;
    private static ReceiveDotCallBack mOriginalReceiveDotCallBack;

    // 第一组平滑结果交给三点重心处理
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean firstFlag, boolean secondFlag) {
            // Only the first group's smoothed dots go on to three-point centroid processing,
            // together with the first-dot flag. The second flag is not passed on.
            PenData.this.threePointCenter(dot, firstFlag);
        }
    };
    /**
     * Callbacks for the second and third groups do nothing, so smoothed output from those groups
     * is dropped here.
     */
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback2 = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean firstFlag, boolean secondFlag) {
        }
    };
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback3 = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot dot, boolean firstFlag, boolean secondFlag) {
        }
    };


    /**
     * Lazily creates the single instance. mPenData is not volatile, so the unlocked first check
     * may see a stale null and fall through to the locked check.
     */
    public static PenData getInstance(PenCommAgent penCommAgent) {
        if (mPenData == null) {
            // Locks on a string literal, and literals are interned, so any other code that
            // synchronizes on the same literal shares this lock. The second null check inside the
            // lock keeps two racing first callers from each building an instance.
            synchronized ("PenData") {
                // The agent passed on the first call is the one kept. Agents passed on later calls
                // are ignored, because the existing instance is returned unchanged.
                if (mPenData == null) mPenData = new PenData(penCommAgent);
            }
        }
        return mPenData;
    }

    private PenData(PenCommAgent penCommAgent) {
        // Three separate smoothers keep state for the three dot groups. The first, second and
        // third queues each feed their own smoother, so sharing one smoother would mix their
        // histories.
        mSmoothAlgorithm1 = new SmoothAlgorithm();
        mSmoothAlgorithm2 = new SmoothAlgorithm();
        mSmoothAlgorithm3 = new SmoothAlgorithm();
        this.penCommAgent = penCommAgent;
        // Fills all five first-dot slots so that code indexing gFirstDots never meets a null
        // element. The count 5 must stay equal to the array length.
        for (int i = 0; i < 5; i++) {
            gFirstDots[i] = new Dot();
        }
    }

    public void setPensignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }
}
