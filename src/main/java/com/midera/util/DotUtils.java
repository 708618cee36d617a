package com.midera.util;

import android.graphics.Bitmap;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.bean.Dot;

/**
 * Converts pen coordinates (code units) to millimetres and view pixels.
 */
public class DotUtils {

    /**
     * Code units to view pixels: the coordinate in millimetres over the paper width in
     * millimetres, times the view size.
     */
    public static float getPoint(float ab, int viewPx, double paperSize, double distPerUnit) {
        // For example, 100 units at 0.3 mm per unit is 30 mm. On 210 mm paper in a 1050 px view,
        // that is 30 / 210 × 1050 = 150 px.
        return (float) (ab * distPerUnit / paperSize * viewPx);
    }

    /**
     * Millimetres per code unit, read at call time since the pen's dot type can change it.
     */
    public static double getDistPerunit() {
        return Constants.getXdistPerunit();
    }

    /**
     * Paper size in millimetres {width, height} of a page scanned at the given dpi.
     */
    public static Double[] calculateBookSize(Bitmap bitmap, int dpi) {
        // There are 25.4 mm per inch. For example, 2480 px at 300 dpi is 2480 × 25.4 / 300 ≈
        // 209.97 mm.
        return new Double[]{bitmap.getWidth() * 25.4 / dpi, bitmap.getHeight() * 25.4 / dpi};
    }

    public static float joiningTogether(int i, int f) {
        return Dot.toAbsoluteAB(i, f);
    }
}
