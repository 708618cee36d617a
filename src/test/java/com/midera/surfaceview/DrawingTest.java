/*
 * Draws pen strokes into bitmaps with Robolectric's native graphics and checks pixels for
 * NormalPen undo, redo and smoothing, NormalPen3 segments and colour, and background replacement
 * in two drawing views. Strokes are fed through onDown, onMove and onUp. draw() renders the pen
 * into a fresh bitmap, and inked() counts any non-zero alpha as ink.
 */
package com.midera.surfaceview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Bitmap shown;

    /** Draws the pen's strokes into a fresh 100x100 bitmap. */
    private void draw(BasePen pen) {
        shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pen.draws(new Canvas(shown));
    }

    private boolean inked(int x, int y) {
        // A fresh ARGB_8888 bitmap starts transparent, so any alpha left comes from the pen's
        // drawing.
        return Color.alpha(shown.getPixel(x, y)) != 0;
    }

    /** A straight stroke along y from x 10 to 90, dots 10 apart. */
    private void stroke(NormalPen pen, int y) {
        pen.onDown(10, y, 100, null);
        // Moves at 20 to 80, between the down at 10 and the up at 90.
        for (int x = 20; x < 90; x += 10) {
            pen.onMove(x, y, 100, null);
        }
        pen.onUp(90, y, 100, null);
    }

    @Test
    public void normalPenUndoTakesWholeStrokesAndRedoBringsBackTheLastUndone() {
        NormalPen pen = new NormalPen(context);
        pen.setCurrentPenModel(DrawViewDotTest.TYPE_DOODLE_PEN);
        stroke(pen, 20);
        stroke(pen, 60);

        // Undo removes the whole later stroke and leaves the one at y 20.
        pen.undo();
        draw(pen);
        assertTrue(inked(45, 20));
        assertFalse(inked(45, 60));

        // Undo then redo restores only the stroke undone last, the one at y 20, while the y 60
        // stroke stays undone.
        pen.undo();
        pen.redo();
        draw(pen);
        assertTrue(inked(45, 20));
        assertFalse(inked(45, 60));

        // A second redo brings back the y 60 stroke.
        pen.redo();
        draw(pen);
        assertTrue(inked(45, 60));
    }

    @Test
    public void normalPenSmoothedStrokeEndsAfterARestOrARepeatedDot() {
        NormalPen pen = new NormalPen(context);
        pen.setPenWidth(1);
        // Resting five dots, then a fast lift.
        pen.onDown(10, 20, 100, null);
        for (int i = 0; i < 5; i++) {
            pen.onMove(10, 20, 100, null);
        }
        pen.onUp(60, 20, 100, null);
        // A repeated dot, then a speeding-up tail.
        pen.onDown(10, 60, 100, null);
        for (int x : new int[]{10, 10, 12, 20, 40}) {
            pen.onMove(x, 60, 100, null);
        }
        pen.onUp(80, 60, 100, null);

        draw(pen);
        // Both strokes leave ink between their down point and their lift, one after five resting
        // dots and the other after a repeated dot.
        assertTrue(inked(30, 20));
        assertTrue(inked(50, 60));
    }

    /** Three one-segment strokes at y 20, 50 and 80, from x 10 to the midpoint 50. */
    private NormalPen3 threeSegments() {
        NormalPen3 pen = new NormalPen3(context);
        pen.setPenWidth(8);
        // y takes 20, 50 and 80.
        for (int y = 20; y <= 80; y += 30) {
            pen.onDown(10, y, 1, null);
            pen.onUp(90, y, 0, null);
        }
        return pen;
    }

    @Test
    public void normalPen3RedoBringsBackTheLastUndoneSegment() {
        NormalPen3 pen = threeSegments();
        // Two undos remove the y 80 and y 50 segments, and redo returns only y 50.
        pen.undo();
        pen.undo();
        pen.redo();
        draw(pen);
        assertTrue(inked(30, 50));
        assertFalse(inked(30, 80));
    }

    @Test
    public void normalPen3DrawsDoodleSegmentsInTheDoodleColour() {
        NormalPen3 pen = new NormalPen3(context);
        pen.switchDoodle();
        pen.setPenColor("#00FF00");
        pen.onDown(10, 50, 1, null);
        pen.onUp(90, 50, 0, null);
        draw(pen);
        // An exact pixel match: the segment takes the set colour at full opacity.
        assertEquals(Color.GREEN, shown.getPixel(30, 50));
    }

    /** Lays the view out in 350x1000, which portrait paper fills as 350x496. */
    private void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void newBackgroundOfTheSameSizeIsShown() {
        // A 1748×2480 page scaled to 350 wide is 350 × 2480 / 1748 ≈ 496 high, so (175, 248) is
        // its centre.
        Bitmap red = Bitmap.createBitmap(1748, 2480, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);

        DrawViewDotTest dotView = new DrawViewDotTest(context);
        layOut(dotView);
        // Before the swap, the default background shows there, not red.
        assertNotEquals(Color.RED, dotView.getScreenshot().getPixel(175, 248));
        dotView.replaceBackgroundImage(red, 300);
        // Laid out again so the view fits the new image before the screenshot.
        layOut(dotView);
        assertEquals(Color.RED, dotView.getScreenshot().getPixel(175, 248));

        // DrawView shows the replaced background the same way.
        DrawView view = new DrawView(context);
        layOut(view);
        view.replaceBackgroundImage(red, 300);
        layOut(view);
        assertEquals(Color.RED, view.getScreenshot().getPixel(175, 248));
    }
}
