/*
 * Replays a saved live-data log through readTestData with no pen linked, and checks what reaches
 * the three offline-stroke callbacks. Each dot is formatted as its type and its coordinates with
 * two-digit fractions. setUp takes the shared agent, sets mDotTest and split filtration, and
 * registers the collecting listener. Each test then writes a log into a temporary folder and
 * passes its path.
 */
package com.midera.tqlpencomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.OnTestDataListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadTestDataTest {

    // OID3 stroke from notes/stroke-example.txt: base X=100 Y=200, down, four moves, three ups
    private static final String LOG = "FE 01 60 00 00 64 00 00 03 20\r\n"
            + "FE 02 00 01 2C 01 10 00 00 00\r\n"
            + "FC 08 64 04 04 00 00 01 2C 02\r\n"
            + "FC 08 64 08 04 00 00 01 2C 03\r\n"
            + "FC 08 64 0C 04 00 00 01 2C 04 FC 08 64 10 04 00 00 01 2C 05\r\n"
            + "FC 08 64 14 04 00 00 00 00 06\r\n"
            + "FC 08 64 14 04 00 00 00 00 07\r\n"
            + "FC 08 64 14 04 00 00 00 00 08\r\n";

    /**
     * Each test's log files go into a fresh folder that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * ndk, link and test collect the offline-stroke dots from the three decoding paths; the live
     * callbacks are ignored.
     */
    private final List<String> ndk = new ArrayList<>();
    private final List<String> link = new ArrayList<>();
    private final List<String> test = new ArrayList<>();
    private PenCommAgent agent;

    /**
     * Joins each integer and fraction part, e.g. x 100 with fx 0 gives "100.00". Locale.ROOT keeps
     * the point as the separator.
     */
    private static String text(Dot dot) {
        return String.format(Locale.ROOT, "%s %d.%02d %d.%02d", dot.type, dot.x, dot.fx, dot.y, dot.fy);
    }

    @Before
    public void setUp() {
        agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        PenCommAgent.mDotTest = true;
        // Split filtration is switched on before any replay, and the expected lists below hold
        // with it on.
        agent.setIsSplitFiltration(true);
        agent.setOnTestDataListener(new OnTestDataListener() {
            public void onReceiveDotNDK(Dot dot) { }
            public void onReceiveDotLinK(Dot dot) { }
            public void onReceiveDotTest(Dot dot) { }
            public void onReceiveOfflineStrokesNDK(Dot dot) { ndk.add(text(dot)); }
            public void onReceiveOfflineStrokesLinK(Dot dot) { link.add(text(dot)); }
            public void onReceiveOfflineStrokesTest(Dot dot) { test.add(text(dot)); }
            public void onReceiveNumber() { }
        });
    }

    /**
     * Writes with the default charset; the log text is plain ASCII, so the charset does not change
     * its bytes.
     */
    private String write(String name, String content) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    @Test
    public void replayedLogReachesTheThreePanelsAsOfflineStrokes() throws IOException {
        // The LOG has nine records over eight lines, because its fifth line holds two.
        assertTrue(agent.readTestData(write("1234dataOnline.txt", LOG)));

        // link and test agree on six dots: one down, four moves one unit apart in x, one up.
        List<String> stroke = List.of("PEN_DOWN 100.00 200.00", "PEN_MOVE 101.00 200.00", "PEN_MOVE 102.00 200.00",
                "PEN_MOVE 103.00 200.00", "PEN_MOVE 104.00 200.00", "PEN_UP 105.00 200.00");
        assertEquals(stroke, link);
        assertEquals(stroke, test);
        // the raw path reports the first two zero-force records as moves and the third as the up
        assertEquals(List.of("PEN_DOWN 100.00 200.00", "PEN_MOVE 101.00 200.00", "PEN_MOVE 102.00 200.00",
                "PEN_MOVE 103.00 200.00", "PEN_MOVE 104.00 200.00", "PEN_MOVE 105.00 200.00",
                "PEN_MOVE 105.00 200.00", "PEN_UP 105.00 200.00"), ndk);
    }

    @Test
    public void refusesALogWithoutAHeaderFirstAndAMissingFile() throws IOException {
        // A file that starts with a move record and has no header first is refused. A path with no
        // file behind it is refused too, and neither may deliver any dot.
        assertFalse(agent.readTestData(write("moves.txt", "FC 08 64 04 04 00 00 01 2C 02\r\n")));
        assertFalse(agent.readTestData(new File(folder.getRoot(), "none.txt").getPath()));
        assertTrue(ndk.isEmpty() && link.isEmpty() && test.isEmpty());
    }
}
