/*
 * Geometry helpers for pen dots: they correct a dot's grid position for pen tilt, turn a tilt
 * angle into an x or y offset in grid units, and measure angles between points or vectors.
 * angleCheckX and angleCheckY share the static LastAngle, which is set by each PEN_DOWN dot, so
 * angleCheckY gives every later dot the angle of its stroke's down dot. Dots must therefore arrive
 * in stroke order, and strokes must not interleave. The fractional parts fx and fy carry at most
 * once into x and y.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.bean.Dot;

public class AngleUtil {
    /**
     * Angle of the latest PEN_DOWN dot; it stays 0 until one is seen.
     */
    private static int LastAngle;

    /**
     * 角度校准X坐标
     *
     * @param dot
     */
    public static Dot angleCheckX(Dot dot) {

        if (dot.type == Dot.DotType.PEN_DOWN) {
            LastAngle = dot.angle;
        }
        // For angles in (90, 270] only a negative fx is wrapped, and otherwise only an fx above
        // 100 is wrapped; fx -5 becomes x-1 with fx 95.
        if (dot.angle > 90 && dot.angle <= 270) {
            dot.fx += 0;
            if (dot.fx < 0) {
                dot.x--;
                dot.fx += 100;
            }
        } else {
            dot.fx += 0;
            if (dot.fx > 100) {
                dot.x++;
                dot.fx -= 100;
            }
        }
        return dot;
    }

    /**
     * 角度校准Y坐标
     *
     * @param dot
     */
    public static Dot angleCheckY(Dot dot) {

        if (dot.type == Dot.DotType.PEN_DOWN) {
            LastAngle = dot.angle;
        }

        // Every dot after the down dot takes the stroke's first angle, so the shift below stays
        // fixed within a stroke.
        if (LastAngle != dot.angle) {
            dot.angle = LastAngle;
        }
        // The upper half of the circle shifts fy down; angle 30 gives (int)(2*13.33)=26, so fy 20
        // becomes -6, then y-1 with fy 94.
        if (dot.angle >= 0 && dot.angle < 90) {
            if (dot.angle == 0) {
                dot.angle = 1;
            }
            dot.fy -= (int) (dot.angle / 15f * (80f / 6f));
            if (dot.fy < 0) {
                dot.y--;
                dot.fy += 100;
            }
        } else if (dot.angle >= 90 && dot.angle < 180) {
            // The shift shrinks as the angle nears 180; angle 150 also gives 26.
            dot.fy -= (int) ((180 - dot.angle) / 15f * (80f / 6f));
            if (dot.fy < 0) {
                dot.y--;
                dot.fy += 100;
            }
        } else if (dot.angle >= 180 && dot.angle < 270) {
            // The lower half shifts fy up at a flatter rate; angle 180 gives (int)(6*5)=30, and
            // 270 gives 0.
            dot.fy += (int) ((270 - dot.angle) / 15f * (15f / 3f));
            if (dot.fy > 100) {
                dot.y++;
                dot.fy -= 100;
            }
        } else {
            // Covers 270 to 359 and any angle outside 0..359; angle 300 gives (int)(4*5)=20.
            dot.fy += (int) ((360 - dot.angle) / 15f * (15f / 3f));
            if (dot.fy > 100) {
                dot.y++;
                dot.fy -= 100;
            }
        }
        return dot;
    }

    /**
     * 根据笔尖到皮膜位移，角度和笔尖偏移值 计算X偏移量
     */
    public static double AngleToOffsetX(int newAngle, int OffsetAngleValue) {
        // Projects PENLEN_DISTANCE onto x at the summed angle, then divides by XDIST_PERUNIT to
        // get grid units.
        return PenUtils.PENLEN_DISTANCE * Math.cos(((double) (newAngle + OffsetAngleValue) * Math.PI) / 180) / PenUtils.XDIST_PERUNIT;
    }

    /**
     * 根据笔尖到皮膜位移，角度和笔尖偏移值 计算X偏移量
     */
    public static double AngleToOffsetX(int newAngle) {
        // Adds PenUtils.ANGLEOFFSET and wraps with % 360; a sum of 90 gives an x offset near 0.
        return PenUtils.PENLEN_DISTANCE * Math.cos(((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180) / PenUtils.XDIST_PERUNIT;
    }

    /**
     * Same as above, with a caller-supplied distance in place of PENLEN_DISTANCE.
     */
    public static double AngleToOffsetX(int newAngle, double dist) {
        return dist * Math.cos(((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180) / PenUtils.XDIST_PERUNIT;
    }

    /**
     * 根据笔尖到皮膜位移，角度和笔尖偏移值 算法计算Y偏移量
     */
    public static double AngleToOffsetY(int newAngle, int OffsetAngleValue) {
        // The sine term is negated, so a sum of 90 gives -PENLEN_DISTANCE/YDIST_PERUNIT.
        return PenUtils.PENLEN_DISTANCE * Math.sin((((double) (newAngle + OffsetAngleValue) * Math.PI) / 180)) * (-1) / PenUtils.YDIST_PERUNIT;
    }

    /**
     * 根据笔尖到皮膜位移，角度和笔尖偏移值 算法计算Y偏移量
     */
    public static double AngleToOffsetY(int newAngle) {
        return PenUtils.PENLEN_DISTANCE * Math.sin((((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180)) * (-1) / PenUtils.YDIST_PERUNIT;
    }

    public static double AngleToOffsetY(int newAngle, double dist) {
        return dist * Math.sin((((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180)) * (-1) / PenUtils.YDIST_PERUNIT;
    }

    /**
     * Uses the separate lengths PENLEN_DISTANCEX and PENLEN_DISTANCEY instead of one distance.
     */
    public static double AngleToOffsetNewX(int newAngle) {
        return PenUtils.PENLEN_DISTANCEX * Math.cos((((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180)) / PenUtils.XDIST_PERUNIT;
    }

    public static double AngleToOffsetNewY(int newAngle) {
        return PenUtils.PENLEN_DISTANCEY * Math.sin((((double) ((newAngle + PenUtils.ANGLEOFFSET) % 360) * Math.PI) / 180)) * (-1) / PenUtils.YDIST_PERUNIT;
    }

    /**
     * Smallest gap between two angles in degrees; 350 and 10 give 340, which folds to 20.
     */
    public static int AngleDifferent(int x, int y) {
        x = Math.abs(x - y);
        if (x > 180) {
            x = 360 - x;
        }
        return x;
    }

    /**
     * Angle at (x2, y2) from the three side lengths via Heron's area; asin yields only 0..90, so
     * 120 comes back as 60, and coincident points give NaN.
     */
    public static double getAngle(float x1, float y1, float x2, float y2, float x3, float y3) {
        double angle;
        // 计算边长
        double a = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        double b = Math.sqrt(Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2));
        double c = Math.sqrt(Math.pow(x1 - x3, 2) + Math.pow(y1 - y3, 2));
        // 海伦公式求面积
        double p = (a + b + c) / 2;
        double s = Math.sqrt((p - a) * p * (p - b) * (p - c));
        // 由面积求 (x2, y2) 处夹角的正弦值
        double sina = s * 2 / (a * b);
        // 求得弧度
        angle = Math.asin(sina);
        // 计算角度
        angle = Math.round(angle * 180 / 3.14);
        return angle;
    }

    /**
     * Plain absolute difference, with no wrap at 360.
     */
    public static float AngleDifferentNew(float x, float y) {
        return Math.abs(x - y);
    }

    /**
     * 两点坐标求角度
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public static int PointsAngle(float x1, float y1, float x2, float y2) {
        double result;
        //求夹角
        double temp = Math.atan2(y2 - y1, x2 - x1);
        result = ((temp / Math.PI) * 180);
        return (int) result;
    }

    public static float PointsAngleNew(float x1, float y1, float x2, float y2) {
        float result;
        //求夹角
        float temp1 = x2 - x1;
        float temp2 = y2 - y1;
        // A zero x step becomes 0.001 so the slope k stays finite.
        if (temp1 == 0) {
            temp1 = 0 + 0.001f;
        }
        float k = (temp2 / temp1);
        double temp = Math.atan2(temp2, temp1);
        // The result comes from atan(k), which spans -90..90, and abs folds it to 0..90; a step of
        // (-1, 1) gives 45.
        temp = Math.atan(k);
        result = (float) ((temp / Math.PI) * 180);
        return Math.abs(result);
    }


    /**
     * Angle between two vectors in 0..180 degrees; a zero-length vector gives NaN.
     */
    public static double getAngleAMB(double x1, double y1, double x2, double y2) {
        // 两向量夹角的余弦值
        double cos_sita = (x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        return Math.acos(cos_sita) * 180 / Math.PI;//acos值的范围[0,PI]
    }


    public static double GetAngleAMB(double statPointX, double statPointY, double keyPointX, double keyPointY, double stopPointX, double stopPointY) {
        // Builds vectors from the key point to the start and stop points; start (1,0), key (0,0),
        // stop (0,1) gives 90.
        double x1 = statPointX - keyPointX;
        double y1 = statPointY - keyPointY;
        double x2 = stopPointX - keyPointX;
        double y2 = stopPointY - keyPointY;

        // 两向量夹角的余弦值
        double cos_sita = (x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        return Math.acos(cos_sita) * 180 / Math.PI;//acos值的范围[0,PI]
    }


}
