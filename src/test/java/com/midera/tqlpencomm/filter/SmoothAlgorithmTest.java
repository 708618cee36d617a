package com.midera.tqlpencomm.filter;

import static org.junit.Assert.assertEquals;

import com.midera.tqlpencomm.bean.Dot;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SmoothAlgorithmTest {

    // A down, five moves and an up along a line: the five-dot window fills twice before the up,
    // and every dot of the stroke comes out once, in order (the smoother moves dots in place).
    @Test
    public void strokeThatFilledTheWindowKeepsEveryDot() {
        List<Dot> stroke = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            Dot.DotType type = i == 0 ? Dot.DotType.PEN_DOWN : i == 6 ? Dot.DotType.PEN_UP : Dot.DotType.PEN_MOVE;
            // x runs 10, 12, ... 22 on a fixed y of 20. Force is 500 except on the up, where it is
            // 0.
            stroke.add(new Dot(i, 0, 0, 0, 0, 1000 + i, 10 + 2 * i, 20, 0, 0, i == 6 ? 0 : 500, 0, type));
        }
        List<Dot> out = new ArrayList<>();
        SmoothAlgorithm smoother = new SmoothAlgorithm();
        for (Dot dot : stroke) {
            // Collects each dot as the smoother emits it.
            smoother.smooth5Algorithm(dot, true, (dot1, isOnline, isTown) -> out.add(dot1));
        }

        assertEquals(stroke, out);
    }
}
