package com.midera.tqlpencomm.pen;

import android.os.Looper;
import android.util.Log;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.filter.SmoothAlgorithm;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.ndk.NdkUtil;
import com.midera.tqlpencomm.ndk.ReceiveDotCallBack;
import com.midera.tqlpencomm.util.BLELogUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Decode the dot data.
 */
public class PenData {
    public static boolean firstDot;
    private boolean IsOpenOriginal;
    private boolean isDrawStoke;
    private int lastPenType;
    private int lastPenCameraType;
    boolean isAlgorithm;

    private TQLPenSignal penSignal;
    private OnTestDataListener onTestDataListener;
    private List<Dot> migrationDotQueue;
    private List<Dot> migrationDotQueue2;
    private List<Dot> migrationDotQueue3;
    private List<Dot> cumulativeDot;
    private Queue<Dot> weightRemovalQueue;
    private SmoothAlgorithm mSmoothAlgorithm1;
    SmoothAlgorithm.SmoothAlgorithmCall smoothAlgorithmCallback;
    private boolean currentIsOnline;
    private List<Double> moveDotQueueDits;
    private Dot[] gLastDot;
    private int CountDot;
    private static ReceiveDotCallBack mReceiveDotCallBack;
    private int ndkNumber;
    private boolean isSplitFiltration;
    private Dot oldLastDot;
    private Dot lastDot;

    /**
     * Dots with no type and zero force are dropped. Every other dot goes through one of two
     * smoothing chains, picked by pen dot type and the is8ClockAlgorithm flag.
     */
    private void sendCountPointDot(Dot dot, boolean bIsOnline) {
        if (dot.type == null && dot.force == 0) {
            return;
        }
        if ((PenUtils.penDotType == 18 ||
                PenUtils.penDotType == 19 || PenUtils.penDotType == 51) && PenUtils.is8ClockAlgorithm) {
            sendAlgorithmDot(dot, bIsOnline);
        } else {
            // An ab_x/ab_y pair of exactly 0,0 counts as "not yet computed", so the coordinates
            // are rebuilt from the integer and fractional parts.
            if (dot.ab_x == 0 && dot.ab_y == 0) {
                float ab_x = joiningTogether(dot.x, dot.fx);
                float ab_y = joiningTogether(dot.y, dot.fy);
                dot.ab_x = ab_x;
                dot.ab_y = ab_y;
            }
            threePointCenter(dot, bIsOnline);
        }
    }

    public double getDotDist(Dot dot, Dot oldDot) {
        return Math.sqrt((dot.ab_x - oldDot.ab_x) * (dot.ab_x - oldDot.ab_x) + (dot.ab_y - oldDot.ab_y) * (dot.ab_y - oldDot.ab_y));
    }

    private void sendAlgorithmDot(Dot dot, boolean bIsOnline) {
        // The force test runs only at PEN_DOWN, so the whole stroke keeps the choice made there. A
        // stroke whose down force is 180 or less skips the averaging below.
        if (dot.type == Dot.DotType.PEN_DOWN) {
            isAlgorithm = dot.force > 180;
        }
        if (isAlgorithm) {
            if (dot.type == Dot.DotType.PEN_DOWN) {
                migrationDotQueue3 = new ArrayList<>();
                migrationDotQueue3.add(dot);
            } else if (dot.type == Dot.DotType.PEN_MOVE) {
                migrationDotQueue3.add(dot);
                // Three-point moving average of the middle dot. For example, ab_x values 0, 3 and
                // 6 give dotB 3. Only the oldest dot is emitted, so each dot leaves the window
                // after it has served as a neighbour.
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
                // On PEN_UP the dots still in the window go out unchanged, in order, before the up
                // dot. A PEN_DOWN must have come first so the queue exists for PEN_MOVE.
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


    private void floatingPointAlgorithm(Dot dot, boolean bIsOnline) {
        // This is the same condition as in sendCountPointDot, inverted. Dots that do not match
        // skip the second weighted pass.
        if ((PenUtils.penDotType != 18 && PenUtils.penDotType != 19 && PenUtils.penDotType != 51) || !PenUtils.is8ClockAlgorithm) {
            threePointCenter(dot, bIsOnline);
        } else {
            if (dot.type == Dot.DotType.PEN_DOWN) {
                migrationDotQueue2 = new ArrayList<>();
                migrationDotQueue2.add(dot);
            } else if (dot.type == Dot.DotType.PEN_MOVE) {
                migrationDotQueue2.add(dot);
                // This is a weighted centre, (A + 2B + C) / 4. For example, 0, 4 and 0 give 2, so
                // a single-dot spike is halved instead of removed.
                if (migrationDotQueue2.size() == 3) {
                    Dot dotA = migrationDotQueue2.get(0);
                    Dot dotB = migrationDotQueue2.get(1);
                    Dot dotC = migrationDotQueue2.get(2);
                    //x2=(x0+x1)/2 y2=(y0+y1)/2
                    float x2 = (dotA.ab_x + dotB.ab_x) / 2;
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
     * Builds a PEN_MOVE dot at the midpoint of the two ab positions, copying the other fields from
     * dot2. A force of 0 becomes 2 so the filler dot still counts as pressed. For example, ab_x 10
     * and 12 give 11.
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
        Dot dot4;
        Dot dotValue = dot4 = dot3;
        List<Dot> dotValues = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            dot4.ab_x = ((dot.ab_x + dot2.ab_x) * i / count) * 2;
            dot4.ab_y = ((dot.ab_y + dot2.ab_y) * i / count) * 2;
            dotValues.add(dot4);
        }
        return dotValues;
    }

    private void addDotCenter(Dot dot, boolean bIsOnline) {
        // The value from getSqrt against oldLastDot decides how much filler goes in before the
        // real dot. Above 0.3, three dots are added. Above 0.1, one midpoint is added. Otherwise
        // none. The real dot is always smoothed last.
        if (dot.type == Dot.DotType.PEN_DOWN) {
            mSmoothAlgorithm1.smooth5Algorithm(dot, bIsOnline, smoothAlgorithmCallback);
        } else if (dot.type == Dot.DotType.PEN_MOVE || dot.type == Dot.DotType.PEN_UP) {
            double dist = getSqrt(dot, oldLastDot);
            if (dist > 0.3) {
                List<Dot> dotValues = new ArrayList<>();
                List<Dot> cacheDot = new ArrayList<>();
                addDotDate(dotValues, dot);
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
     * This makes quarter, half and three-quarter points from oldLastDot to dot, added in stroke
     * order. For example, 0 to 1 gives 0.25, 0.5 and 0.75. oldLastDot must be set, which
     * sendNdkDot does on every move and up.
     */
    private void addDotDate(List<Dot> dotValues, Dot dot) {
        Dot dot3 = copyDot(oldLastDot, dot);
        Dot dot1 = copyDot(oldLastDot, dot3);
        Dot dot8 = copyDot(dot3, dot);
        dotValues.add(dot1);
        dotValues.add(dot3);
        dotValues.add(dot8);
    }


    /**
     * This is the same (A + 2B + C) / 4 centring as floatingPointAlgorithm, but its output goes
     * straight to sendPointDot. A PEN_DOWN must start each stroke so the window list exists.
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
            if ((migrationDotQueue != null) && (migrationDotQueue.size() > 0)) {
                for (Dot otherDot : migrationDotQueue) {
                    sendPointDot(otherDot, bIsOnline);
                }
            }
            sendPointDot(dot, bIsOnline);
        }
    }

    private void sendPointDot(Dot dot, boolean bIsOnline) {
        // Per-stroke state is reset when the up dot arrives, before that dot itself is sent.
        if (dot.type == Dot.DotType.PEN_UP) {
            CountDot = 0;
            firstDot = false;
            moveDotQueueDits.clear();
            cumulativeDot.clear();
            weightRemovalQueue.clear();
        }
        if (dot.ab_x == 0 && dot.ab_y == 0) {
            float ab_x = joiningTogether(dot.x, dot.fx);
            float ab_y = joiningTogether(dot.y, dot.fy);
            dot.ab_x = ab_x;
            dot.ab_y = ab_y;
        } else {
            dot.x = (int) Double.valueOf(dot.ab_x).doubleValue();
            dot.y = (int) Double.valueOf(dot.ab_y).doubleValue();
            dot.fx = (int) Double.valueOf((dot.ab_x - dot.x) * 100).doubleValue();
            dot.fy = (int) Double.valueOf((dot.ab_y - dot.y) * 100).doubleValue();

        }
        sendSDKDot(dot, bIsOnline);
    }

    private void sendSDKDot(Dot _dot, boolean bIsOnline) {
        // In test mode the dot goes to the test listener without a new Counter. If no listener is
        // set, the dot is dropped.
        if (PenCommAgent.mDotTest) {
            if (onTestDataListener == null) return;
            onTestDataListener.onReceiveNumber();
            if (bIsOnline) {
                onTestDataListener.onReceiveDotTest(_dot);
            } else {
                onTestDataListener.onReceiveOfflineStrokesTest(_dot);
            }
        } else {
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
        // The counter cycles 1..255 then 0. It is static, so all PenData instances share one
        // sequence.
        if (dotCounter == 255)
            dotCounter = 0;
        else
            dotCounter++;
        _dot.Counter = dotCounter;
    }

    private static int dotCounter = 0;

    /**
     * Returns the turn angle in degrees between segment 0→1 and segment 1→2. A straight line gives
     * 0 and a full reversal gives 180. If two of the dots coincide, the division yields NaN.
     */
    public double getAngleByThreeP() {//算出任意相邻三个点的夹角
        float x1 = joiningTogether(gLastDot[0].x, gLastDot[0].fx), y1 = joiningTogether(gLastDot[0].y, gLastDot[0].fy);
        float x2 = joiningTogether(gLastDot[1].x, gLastDot[1].fx), y2 = joiningTogether(gLastDot[1].y, gLastDot[1].fy);
        float x3 = joiningTogether(gLastDot[2].x, gLastDot[2].fx), y3 = joiningTogether(gLastDot[2].y, gLastDot[2].fy);
        double a = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
        double b = Math.sqrt(Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2));
        double c = (x2 - x1) * (x3 - x2) + (y2 - y1) * (y3 - y2);
        double d = c / (a * b);
        d = Math.acos(d);
        d = d * 180 / Math.PI;
        return d;
    }

    public void setOpenOriginal(boolean openOriginal) {
        IsOpenOriginal = openOriginal;
    }

    public void setDrawStoke(boolean drawStoke) {
        isDrawStoke = drawStoke;
    }

    public void setOnTestDataListener(OnTestDataListener onTestDataListener) {
        this.onTestDataListener = onTestDataListener;
    }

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
     * Exceptions from the native parser are only logged. The bytes of a failed call produce no
     * dots.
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
     * The native callback is registered once, on first use, since mReceiveDotCallBack is static.
     */
    public void setNdkPenType() {
        if (mReceiveDotCallBack == null) {
            setNdkCallBack();
        }
        if (!changePen()) {
            // This applies to a pen that has not reported its type. Defaults are pushed once, and
            // setting lastPenType stops them being pushed again.
            if (lastPenType == -1 && PenUtils.penDotType == -1) {
                lastPenType = 8;
                lastPenCameraType = 19;
                NdkUtil.INSTANCE.SetOpenJitteleveling(true, 5, 10);
                NdkUtil.INSTANCE.SetOpenConcentrated(true, 0.05F);
                NdkUtil.INSTANCE.SetSmartPenType(lastPenType);
                NdkUtil.INSTANCE.SetSmartPenOIDType(lastPenCameraType);

            }
        } else {
            // Jitter levelling and concentration are turned on only for the pen dot types 18, 19
            // and 51.
            boolean is8Clock = PenUtils.penDotType == 18 || PenUtils.penDotType == 19 || PenUtils.penDotType == 51;
            NdkUtil.INSTANCE.SetSmartPenType(PenUtils.mPenType);
            NdkUtil.INSTANCE.SetSmartPenOIDType(PenUtils.penDotType);
            NdkUtil.INSTANCE.SetOpenJitteleveling(is8Clock, 5, 10);
            NdkUtil.INSTANCE.SetOpenConcentrated(is8Clock, 0.05F);
        }
    }

    public void setNdkCallBack() {
        mReceiveDotCallBack = new ReceiveDotCallBack() {
            @Override
            public void onReceiveDotCallBack(int sectionId, int ownerId, int noteIdOrpageId, int pageId, int x, int y, int fx, int fy, int counter, int force, long timelong, int angle, float ab_x, float ab_y, int penModel, int dotType) {
                // sendNdkDot takes x, fx, y, fy in that order, unlike the callback, so the
                // arguments are reordered here on purpose.
                sendNdkDot(sectionId, ownerId, noteIdOrpageId, pageId, x, fx, y, fy, counter, angle, penModel, ab_x, ab_y, force, timelong, dotType);
            }
        };

        NdkUtil.INSTANCE.RegisteronReceiveDotCallBack(mReceiveDotCallBack);

    }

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
        // For dotType 3, penModel 2 becomes PEN_UP only from the third such report after a down.
        // The first two are passed on as moves.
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
                    ndkNumber++;
                    if (ndkNumber >= 3) {
                        dot.type = Dot.DotType.PEN_UP;
                    } else {
                        dot.type = Dot.DotType.PEN_MOVE;
                    }
                    break;
            }
            // With split filtration on, dotType 3 dots go to the test listener. Otherwise they go
            // straight to the SDK output.
            if (isSplitFiltration) {
                sendPointDotNDK(dot, currentIsOnline);
            } else {
                sendSDKDot(dot, currentIsOnline);
            }
        } else {
            switch (penModel) {
                case 0:
                    dot.type = Dot.DotType.PEN_DOWN;
                    lastDot = dot;
                    break;
                case 1:
                    dot.type = Dot.DotType.PEN_MOVE;
                    // lastDot and oldLastDot are kept up to date here for every dot. addDotCenter
                    // reads oldLastDot when it adds filler dots.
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
            // Dots of other types are sent only when split filtration is on. Otherwise they are
            // dropped here.
            if (isSplitFiltration) {
                sendSDKDot(dot, currentIsOnline);
            }
        }
    }

    public void setIsSplitFiltration(boolean splitFiltration) {
        isSplitFiltration = splitFiltration;
    }
}
