/*
 * Feeds the native dot analysis one hard-coded stroke, record by record, and checks the two
 * streams it reports through one callback: raw dots (dotType 3) and filtered dots, with the
 * invalid-dot distance at 0 and at 3.
 */
package com.midera.tqlpencomm.ndk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NdkUtilTest {

    // One stroke as notes/dot-records.py builds it: header_oid4(300, 250, oid=7, bid=12, pid=34,
    // fx=64), down(500, 10, 1000), move(2i, i, 500, 10+i, fx=64, kind=0xA0) for i=1..3, then two
    // zero-force move(8, 4, 0, ...) records.
    private static final String[] STROKE = {
            "FE 01 A0 1D 85 2C 80 00 13 E8",
            "FE 02 00 01 F4 0A E8 03 00 00",
            "FC 08 A4 0A 04 04 00 01 F4 0B",
            "FC 08 A4 12 04 08 00 01 F4 0C",
            "FC 08 A4 1A 04 0C 00 01 F4 0D",
            "FC 08 A4 22 04 10 00 00 00 0E",
            "FC 08 A4 22 04 10 00 00 00 0F"};

    /**
     * Both lists hold "penModel x y" with two decimals in Locale.ROOT, so the decimal point is a
     * dot on any machine.
     */
    private final List<String> raw = new ArrayList<>();
    private final List<String> filtered = new ArrayList<>();
    /**
     * Ids and time of the first raw dot, then the second raw dot's time; later raw dots add
     * nothing.
     */
    private String idsAndTimes = "";
    // kept in a field: the native side holds the callback while the test runs
    private final ReceiveDotCallBack callBack = (sectionId, ownerId, noteIdOrpageId, pageId, x, y, fx, fy, counter, force, timelong, angle, ab_x, ab_y, penModel, dotType) -> {
        if (dotType == 3 && raw.size() < 2) {
            idsAndTimes += raw.isEmpty() ? "ids " + sectionId + "/" + ownerId + "/" + noteIdOrpageId + "/" + pageId + " at " + timelong + " ms" : ", then " + timelong + " ms";
        }
        (dotType == 3 ? raw : filtered).add(String.format(Locale.ROOT, "%d %.2f %.2f", penModel, ab_x, ab_y));
    };

    @Before
    public void setUp() {
        NdkUtil.INSTANCE.InitAnalysis();
        // Distance 0 is set on each start; the test that wants 3 sets it after this.
        NdkUtil.INSTANCE.SetInvalidDotDis(0);
        NdkUtil.INSTANCE.RegisteronReceiveDotCallBack(callBack);
    }

    @After
    public void tearDown() {
        // Resets the distance on the shared INSTANCE so the 3 from
        // invalidDotDistanceDropsNearMoves does not carry into a later test.
        NdkUtil.INSTANCE.SetInvalidDotDis(0);
    }

    private void analyseStroke() {
        for (String record : STROKE) {
            String[] hex = record.split(" ");
            byte[] data = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                data[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            // Each 10-byte record goes in as its own call, in stroke order.
            NdkUtil.INSTANCE.Analysis(data, true);
        }
    }

    @Test
    public void strokeGivesRawDotsAndFilteredDotsWithOneUp() {
        analyseStroke();

        assertEquals(Arrays.asList("0 300.50 250.00", "1 302.50 251.00", "1 304.50 252.00", "1 306.50 253.00",
                "2 308.50 254.00", "2 308.50 254.00"), raw);
        // Six raw dots but five filtered: the second zero-force record appears only raw, leaving
        // one up in the filtered stroke.
        assertEquals(Arrays.asList("0 300.50 250.00", "1 302.50 251.00", "1 304.50 252.00", "1 306.50 253.00",
                "2 308.50 254.00"), filtered);
        assertEquals("ids 0/7/12/34 at 1000000 ms, then 1000008 ms", idsAndTimes);
    }

    @Test
    public void invalidDotDistanceDropsNearMoves() {
        // the moves are sqrt(5) apart: at 3 every other one is too near the last dot sent
        NdkUtil.INSTANCE.SetInvalidDotDis(3);
        analyseStroke();

        // The distance thins only the filtered stream, so all six raw dots still arrive.
        assertEquals(6, raw.size());
        // Move 1 is 2.24 from the down and dropped; move 2 is 4.47 from it and kept; move 3 is
        // 2.24 from move 2 and dropped; the up is 4.47 from move 2 and kept.
        assertEquals(Arrays.asList("0 300.50 250.00", "1 304.50 252.00", "2 308.50 254.00"), filtered);
    }
}
