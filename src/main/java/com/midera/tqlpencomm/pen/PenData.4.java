package com.midera.tqlpencomm.pen;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLELogUtil;

public class PenData {

    private int gAbsXM;
    private int gAbsfx;
    private int gAbsYM;
    private int gAbsfy;
    private float pointX123[];
    private float pointY123[];
    private int gSPtCnt;
    private float[] gSPtX;
    private float[] gSPtY;
    private boolean gbFirstDotsUp;
    private Dot[] gFirstDots;
    private boolean gbFirstDotsFly[];
    private double gFlyDist;
    private float gx1, gy1, gx2, gy2, gx3, gy3;
    private boolean isNeedFiveCheck;
    private int g2ndAngle;
    private int gThresholdUpAngle;

    /**
     * 算法最终过滤
     */
    private void CheckFirstPtValidate_SplitData_4P() {
        // Filters the first four dots of a stroke and marks which of them are flying (stray)
        // points. It needs gFirstDots to hold four non-null dots, and pointX123, pointY123, gSPtX,
        // gSPtY and gbFirstDotsFly to have at least four slots. It writes the surviving points
        // back into gSPtX/gSPtY, sets gSPtCnt, sets gx1..gy3 and may set isNeedFiveCheck,
        // g2ndAngle and the gAbs* start point. The flags are reset here, so earlier results never
        // carry over.
        int angles[] = new int[4];
        for (int index = 0; index < 4; ++index) {
            // A position is the integer part plus a fraction in 1/128 units. For example, x=10 and
            // fx=64 give 10.5.
            pointX123[index] = gFirstDots[index].x + gFirstDots[index].fx / 128f;
            pointY123[index] = gFirstDots[index].y + gFirstDots[index].fy / 128f;
            angles[index] = gFirstDots[index].angle;
            gbFirstDotsFly[index] = false;
        }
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


        double dDist12 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        // A zero distance is replaced by 1e-6 so the ratios below stay finite. Two coincident
        // points then give a very large ratio rather than infinity or NaN.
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


        // Dot 4 lies closest to dot 1, and dots 2 and 3 sit in a short cluster that turns back
        // sharply (over 135 degrees). Both middle dots are dropped and only slots 0 and 3 are
        // kept, so the count here is 2 and gx3/gy3 are not set.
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

        // Dots 1-2 and 3-4 form two tight pairs that lie far apart from each other. No slots are
        // changed here; the decision is deferred to the five-point check through isNeedFiveCheck.
        if ((dDist13 / dDist12 > gFlyDist && dDist14 / dDist12 > gFlyDist && dDist23 / dDist12 > gFlyDist && dDist24 / dDist12 > gFlyDist && dDist13 / dDist34 > gFlyDist && dDist14 / dDist34 > gFlyDist && dDist23 / dDist34 > gFlyDist && dDist24 / dDist34 > gFlyDist) && (dDist12 > 0.001 && dDist34 > 0.001 && dDist23 > 3)) {
            isNeedFiveCheck = true;
            BLELogUtil.e("算法最终过滤", "算法排除点当前被排除的地点过滤掉");
            return;
        }
        // Dot 4 again lies near dot 1, but dots 2-4 are not a tight cluster. Here the first dot is
        // either refitted onto line 2-3 or treated as flying, and the method always returns at the
        // end of this branch.
        if (dAngle124 > 135 && dAngle134 > 135 && dDist14 < dDist12 && dDist14 < dDist13 && dDist34 / dDist23 < 3 && dDist24 / dDist23 < 3 && dDist23 / dDist13 < 3 && dDist12 > 1.5) {
            boolean isFly = false;
            // 前三点不重合、不在同一坐标轴方向上时，按角度决定是否拟合第一个点
            if (!(pointX123[0] == pointX123[1] && pointX123[1] == pointX123[2] || pointY123[0] == pointY123[1] && pointY123[1] == pointY123[2] || pointX123[1] == pointX123[2] && pointY123[1] == pointY123[2])) {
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
                    // For a vertical segment 2-3, dividing by 1e-6 stands in for an infinite
                    // slope, which gives a very steep line.
                    k = (pointY123[2] - pointY123[1]) / 0.000001;
                } else {
                    k = (pointY123[2] - pointY123[1]) / (pointX123[2] - pointX123[1]);
                }
                // 直线1-2的截距
                double b = pointY123[1] - pointX123[1] * k;
                double y = pointX123[0] * k + b;//直线上与第一个点横坐标相同的点的纵坐标
                // When k is 0 and the numerator is non-zero, x becomes infinite. The comparison
                // below then takes the y branch.
                double x = (pointY123[0] - b) / k;//直线上与第一个点纵坐标相同的点的横坐标

                //当前第一个点距离1，2的长度x轴，y轴哪个大
                if (Math.abs(pointX123[0] - x) > Math.abs(pointY123[0] - y)) {
                    gFirstDots[0].y = (int) y;       //整数部分
                    // The fraction is stored in 1/128 units. For example, y=20.75 gives y=20 and
                    // fy=96.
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

                // If the refitted first dot lands more than three segment-2-3 lengths from dot 2,
                // it is still treated as flying.
                if (ratio > 3) {
                    gbFirstDotsFly[0] = true;
                }

            } else {
                gbFirstDotsFly[0] = true;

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
                    //down
                    gx1 = gSPtX[1];
                    gy1 = gSPtY[1];
                    gx2 = gSPtX[2];
                    gy2 = gSPtY[2];

                }
            }

            // These assignments run after either branch above and set the final count, the gx/gy
            // values and the shift for this path.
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

            // Shifts the slots left by one, dropping slot 0. Slot 3 keeps its old value.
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


        int tempAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                // No. 1 <-> No. 2
                , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));
        // g2ndAngle keeps the turn at dot 2 for the checks that follow and for code that reads the
        // field.
        g2ndAngle = tempAngle;


        double dist12 = Math.sqrt((pointX123[1] - pointX123[0]) * (pointX123[1] - pointX123[0]) + (pointY123[1] - pointY123[0]) * (pointY123[1] - pointY123[0]));
        double dist23 = Math.sqrt((pointX123[2] - pointX123[1]) * (pointX123[2] - pointX123[1]) + (pointY123[2] - pointY123[1]) * (pointY123[2] - pointY123[1]));
        double dist13 = Math.sqrt((pointX123[2] - pointX123[0]) * (pointX123[2] - pointX123[0]) + (pointY123[2] - pointY123[0]) * (pointY123[2] - pointY123[0]));


        if (dist12 == 0) dist12 = 0.000001;
        if (dist23 == 0) dist23 = 0.000001;
        if (dist13 == 0) dist13 = 0.000001;

        boolean isFly = false;
        // Each alternative tests whether dot 1 lies far from a short 2-3 segment. The last
        // alternative also uses the earlier dDist12/dDist34, which were floored at 1e-6.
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

            // The slots are shifted here even when isFly is false, so the checks below run on the
            // shifted gSPt arrays. The pointX123 values are unchanged.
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
        // This is the longer of the 2-3 and 1-2 segments, measured in units of the 1-3 distance.
        // Multiplied by dist13 it gives that longer length back in plain units.
        double tempSeg23 = Math.max(dist23 / dist13, dist12 / dist13);
        // Each alternative tests whether dot 2 is a spike: dots 1 and 3 lie close together while
        // dot 2 is far from both, or the path turns back by more than 150 degrees.
        if ((dist23 / dist13 > threshold_k1 && dist12 / dist13 > threshold_k2 && g2ndAngle > 45 && dist13 > 0.08) || (dist23 / dist13 > threshold_k3 && dist12 / dist13 > threshold_k3 && dist13 > 0.06) || (dist23 / dist13 > threshold_k4 && dist12 / dist13 > threshold_k4 && dist13 > 0.03) || (dist12 > threshold_k8 && dist13 < dist23 && g2ndAngle > 150) || (tempSeg23 * dist13 > 3.5 && dist13 > 2 && g2ndAngle > 45) || (tempSeg23 * dist13 > 6 && dist13 <= 0.03 && dist12 > 3 && dist23 > 3)) {
            gbFirstDotsFly[1] = true;

        }

        if (!gbFirstDotsFly[0] && !gbFirstDotsFly[1]) {

            tempAngle = AngleUtil.AngleDifferent(AngleUtil.PointsAngle(pointX123[0], pointY123[0], pointX123[1], pointY123[1])
                    // No. 1 <-> No. 2
                    , AngleUtil.PointsAngle(pointX123[1], pointY123[1], pointX123[2], pointY123[2]));


            g2ndAngle = tempAngle;

            // A near reversal at dot 2 is settled by the segment ratios. Dot 1 is flagged when it
            // lies far out; otherwise dot 2 is flagged when dots 1 and 3 are close together.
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

        if ((dDist23 / dDist12 > threshold_k1 && dDist13 / dDist12 > threshold_k1 && dAngle123 > 45 && dDist23 > 1.5)

                || (dDist23 / dDist12 > threshold_k3 && dDist13 / dDist12 > threshold_k3 && dDist23 > 1.5)) {

            // Dot 3 is kept when segments 2-3 and 3-4 have similar lengths (ratio 0.66 to 1.5) and
            // turn by less than 20 degrees, which reads as a continuing stroke.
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

        // The flag blocks below run in order, and each shifts the slots. If more than one flag is
        // set, the shifts add up.
        if (gbFirstDotsFly[0]) {

            gSPtX[0] = gSPtX[1];
            gSPtY[0] = gSPtY[1];
            gSPtX[1] = gSPtX[2];
            gSPtY[1] = gSPtY[2];
            gSPtX[2] = gSPtX[3];
            gSPtY[2] = gSPtY[3];

            gSPtCnt = 3;

            // When the pen is up, three points are set. When it is down, only two are set and
            // gx3/gy3 keep their previous values.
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

        // Drops slot 1 by moving slots 2 and 3 down. Slot 0 stays.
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

        // Drops slot 2 by copying slot 3 into it.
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

        // Even with no flying dot, the first slot is dropped so that three points remain.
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
            // The -1 values are always overwritten just below.
            float x2 = -1f, y2 = -1f, x3 = -1f, y3 = -1f, x4 = -1f, y4 = -1f;

            x2 = pointX123[1];
            y2 = pointY123[1];
            x3 = pointX123[2];
            y3 = pointY123[2];
            x4 = pointX123[3];
            y4 = pointY123[3];

            // The counters are chosen to match the dot the points are taken from, but nothing
            // below reads them.
            int t2 = gFirstDots[2].Counter, t4 = gFirstDots[3].Counter;
            // Skips the flagged middle dot, so the direction test uses the dots that remain.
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

            // This is the angle at the first kept point between the direction to its next point
            // and the direction to dot 4. A small value means the three points run nearly
            // straight.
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
            // A short first step followed by a much longer straight run triggers extrapolation of
            // a start point.
            if (1f * distDiff34 / distDiff23 > 15 && _1st2ndAngle < 30 && distDiff23 > 0.1
                    || 1f * distDiff34 / distDiff23 > 6 && _1st2ndAngle < 30 && distDiff34 > 3
                    ) {
                // Mirrors x2 through x3, so x1 = x3 + (x3 - x2). For example, x2=5 and x3=7 give
                // 9.
                float x1 = 2f * x3 - x2;
                float y1 = 2f * y3 - y2;

                // A negative extrapolated coordinate falls back to the x3/y3 point instead.
                if (x1 < 0 || y1 < 0) {
                    x1 = x3;
                    y1 = y3;
                }
                // Splits the value into an integer and a 1/128 fraction by way of hundredths. For
                // example, 12.37 gives 1237, so gAbsXM=12 and gAbsfx=37*128/100=47.
                gAbsXM = (int) (x1 * 100) / 100;
                gAbsfx = (int) (x1 * 100) % 100 * 128 / 100;
                gAbsYM = (int) (y1 * 100) / 100;
                gAbsfy = (int) (y1 * 100) % 100 * 128 / 100;
            }

            // This check runs after the extrapolation and replaces its result with x3/y3 whenever
            // the angle reaches gThresholdUpAngle.
            if (_1st2ndAngle >= gThresholdUpAngle) {
                gAbsXM = (int) (x3 * 100) / 100;
                gAbsfx = (int) (x3 * 100) % 100 * 128 / 100;
                gAbsYM = (int) (y3 * 100) / 100;
                gAbsfy = (int) (y3 * 100) % 100 * 128 / 100;
            }

        }


    }
}
