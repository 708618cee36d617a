/*
 * Drives PenCommAgent's Bluetooth calls against a Pen behind a BlePen link, and checks what
 * reaches the TQLPenSignal listener. setUp replaces that listener with a proxy that records each
 * call as its method name followed by its arguments. Each test starts connected: setUp finds and
 * connects the pen and waits for the time-tick setup reply. tearDown switches logging off, resets
 * the invalid-dot distance and waits until both sides see the disconnect, because every test gets
 * its agent through GetInstance. Live and replayed dots are collected through OnTestDataListener
 * as type and coordinate strings, so the log and distance tests can compare them.
 */
package com.midera.tqlpencomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midera.stubs.pen.BlePen;
import com.midera.stubs.pen.Pen;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.ExportLogListener;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.SaveDotLogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The agent's calls beyond the app's screens, against the pen stand-in: settings, timeouts, the
 * dot and command logs and the decoder's invalid-dot distance.
 */
@RunWith(RobolectricTestRunner.class)
public class PenCallsTest {

    /**
     * Gives the logging test a fresh directory for the dot log, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Signal calls as text, e.g. "onReceivePenBattery 86 false". The list is copy-on-write because
     * signals arrive from other threads while await polls it.
     */
    private final List<String> signals = new CopyOnWriteArrayList<>();
    /**
     * Live dots from onReceiveDotLinK, in the same "type x y" form as replayed, so the log test
     * can compare the two lists with equals.
     */
    private final List<String> live = new CopyOnWriteArrayList<>();
    private final List<String> replayed = new CopyOnWriteArrayList<>();
    private PenCommAgent agent;
    private Pen pen;
    private BlePen ble;

    @Before
    public void setUp() {
        // Every test gets its agent through GetInstance, so the settings a test changes are put
        // back in tearDown.
        agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // args is null for a method without parameters, and such a call is recorded as
                    // its bare name.
                    for (Object arg : args == null ? new Object[0] : args)
                        call.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
                    signals.add(call.toString());
                    return null;
                }));
        // mDotTest is a static flag, so it stays set for whatever runs after this class in the
        // same JVM.
        PenCommAgent.mDotTest = true;
        agent.setOnTestDataListener(new OnTestDataListener() {
            public void onReceiveDotNDK(Dot dot) { }
            public void onReceiveDotLinK(Dot dot) { live.add(dot.type + " " + dot.x + " " + dot.y); }
            public void onReceiveDotTest(Dot dot) { }
            public void onReceiveOfflineStrokesNDK(Dot dot) { }
            public void onReceiveOfflineStrokesLinK(Dot dot) { replayed.add(dot.type + " " + dot.x + " " + dot.y); }
            public void onReceiveOfflineStrokesTest(Dot dot) { }
            public void onReceiveNumber() { }
        });
        // A new Pen for each test, so flags such as beep or silent that one test sets do not carry
        // into the next.
        pen = new Pen();
        ble = new BlePen(pen);
        connect();
    }

    @After
    public void tearDown() {
        // Undoes the two settings the log and distance tests change, so later tests see logging
        // off and a distance of 0.
        agent.setLogStatus(false);
        agent.setInvalidDotDis(0);
        // Waits until both BlePen and the agent see the link gone, so the next setUp does not
        // connect while the link is still closing.
        PenLink.disconnect(agent, ble);
    }

    /**
     * All waits here share a 15 s ceiling, after which the test fails.
     */
    private static void await(BooleanSupplier condition) {
        PenLink.await(15000, condition);
    }

    private void awaitSignal(String signal) {
        await(() -> signals.contains(signal));
    }

    /**
     * Connecting makes the agent set the pen's time tick. settingsWrittenAreReadBack counts two of
     * these replies: this one and the one for setPenRtc.
     */
    private void connect() {
        PenLink.connect(agent);
        awaitSignal("onPenTimetickSetupResponse true");
    }

    @Test
    public void settingsWrittenAreReadBack() {
        // The nine setters are issued back to back without waiting. The agent sends them one at a
        // time, as WriteQueueTest shows.
        agent.setPenName("Desk pen");
        agent.setPenRtc(1000);
        agent.setPenAutoShutDownTime((short) 45);
        agent.setPenAutoPowerOnMode(true);
        agent.setPenBeepMode(false);
        agent.setPenSensitivity((short) 4);
        agent.setPenLedConfig(3);
        agent.setPenEnableLED(false);
        agent.setPenMac(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        // Only checks that each reply is present, so arrival order does not matter. No reply is
        // awaited for setPenMac; its effect shows in the read below.
        for (String done : List.of("onPenNameSetupResponse", "onPenAutoShutdownSetUpResponse",
                "onPenAutoPowerOnSetUpResponse", "onPenBeepSetUpResponse", "onPenSensitivitySetUpResponse",
                "onPenLedConfigResponse", "onPenChangeLedColorResponse")) {
            awaitSignal(done + " true");
        }
        // setPenRtc is answered with the same signal as the connect-time tick, so a second
        // occurrence means it is done.
        await(() -> Collections.frequency(signals, "onPenTimetickSetupResponse true") == 2);

        // Reads start only after every write is acknowledged, so each answer must reflect the
        // values just written.
        agent.getPenName();
        agent.getPenRtc();
        agent.getPenAutoShutDownTime();
        agent.getPenAutoPowerOnMode();
        agent.getPenBeepMode();
        agent.getPenSensitivityConfig();
        agent.getPenLedConfig();
        agent.getPenEnableLED();
        agent.getPenMac();
        for (String read : List.of("onReceivePenName Desk pen", "onReceivePenAutoOffTime 45",
                "onReceivePenAutoPowerOnModel true", "onReceivePenBeepModel false", "onReceivePenSensitivity 4",
                "onReceivePenLedConfig 3", "onReceivePenEnableLed false", "onReceivePenMac 11:22:33:44:55:66")) {
            awaitSignal(read);
        }
        // The pen clock may advance between set and get, so 1000 or one more is accepted.
        await(() -> signals.contains("onReceivePenTime 1000") || signals.contains("onReceivePenTime 1001"));
        // The agent also keeps the name in its PenStatus, and the reply updates it.
        assertEquals("Desk pen", agent.getPenStatus().mPenName);
    }

    @Test
    public void readsBatteryFirmwareAndTheWholeStatus() {
        agent.getPenPowerStatus();
        agent.getPenBTFirmVersion();
        agent.getPenMcuFirmVersion();
        agent.getPenUsedMemory();
        agent.getPenPressure();
        // The Pen's default answers; memory is 0 because nothing has been stored yet.
        awaitSignal("onReceivePenBattery 86 false");
        awaitSignal("onReceivePenBtFirmware " + pen.btFirmware);
        awaitSignal("onReceivePenMcuVersion MCUF_R12");
        awaitSignal("onReceivePenMemory 0");
        awaitSignal("onReceivePresssureValue 160 900");

        // The type and dot-type signals are checked once the all-status signal is seen, so they
        // must have been recorded by then.
        agent.getPenAllStatus();
        await(() -> signals.stream().anyMatch(s -> s.startsWith("onReceivePenAllStatus")));
        assertTrue(signals.contains("onReceivePenTypeInt 1"));
        assertTrue(signals.contains("onReceivePenDotType 19"));
        // The PenStatus cache must hold the same battery and firmware values that the signals
        // carried.
        assertEquals(86, agent.getPenStatus().mPenBattery);
        assertEquals(pen.btFirmware, agent.getPenStatus().mBtFirmware);
    }

    @Test
    public void commandsAnsweredWithAStatusOnly() {
        // With beep starting off, the final assert shows that a command in this batch turned it
        // on.
        pen.beep = false;
        agent.setPenFactoryReset();
        agent.setPenBuzzerBuzzes("2", "300");
        agent.setLensOffsetSwitch(true);
        agent.reqInvalidCode(true);
        agent.setInvalidCode("7");
        // A raw command frame is passed straight to the pen; the echo awaited below differs in its
        // last byte, so it is the pen's own answer rather than the input repeated.
        agent.ReadPenCommandData(new byte[]{0x00, 0x08, 0x07, 0x02, 0x01, 0x05});
        awaitSignal("onPenFactoryResetSetUpResponse true");
        awaitSignal("onReceivePenBuzzerBuzzes true");
        awaitSignal("onLensOffsetSwitchCallback true");
        awaitSignal("onReceiveInvalidReqCode true");
        // reqInvalidCode(true) produces two signals: the acknowledgement and the reporting range
        // as a byte array.
        awaitSignal("onReceiveInvalidCodeReportingRange [41, 2, 0, 55]");
        awaitSignal("onReceiveInvalidSetCode true");
        awaitSignal("onReceivePenBothCommandData [0, 8, 7, 2, 1, 0]");
        // All three flags are on the Pen, so they hold only if the commands reached it.
        assertTrue(pen.beep && pen.lensOffset && pen.invalidReport);
    }

    @Test
    public void anUnansweredRequestReportsItsTimeoutCode() {
        // An answered request must leave no timeout behind. Idling the main looper for 6 s runs
        // any delayed task posted for it, and none may report onWriteCmdResult.
        agent.getPenPowerStatus();
        awaitSignal("onReceivePenBattery 86 false");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertFalse(signals.stream().anyMatch(s -> s.startsWith("onWriteCmdResult")));

        // silent makes the Pen take commands without answering them.
        pen.silent = true;
        agent.getPenName();
        // Waits until the getPenName frame (first byte 0xA0) is written, so the idle below begins
        // after the request went out.
        await(() -> ble.written.size() > 0 && ble.written.get(ble.written.size() - 1)[0] == (byte) 0xA0);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The unanswered request ends in onWriteCmdResult with code 97, and no name reply may
        // appear.
        assertTrue(signals.contains("onWriteCmdResult 97"));
        assertFalse(signals.stream().anyMatch(s -> s.startsWith("onReceivePenName")));
    }

    @Test
    public void aLoggedLiveStrokeReplaysIntoTheSameDots() throws Exception {
        agent.setFilePath(folder.getRoot().getPath() + "/");
        // Logging is on before the stroke is written, so every record of it reaches the file.
        agent.setLogStatus(true);
        ble.write(Pen.stroke(100, 200, 4));
        // The file name is the prefix "1234", today's date and dataOnline.txt, and the date is
        // built here with the same pattern.
        File log = new File(folder.getRoot(), "1234" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                + "dataOnline.txt");
        // Nine lines for a four-move stroke, one per record; ReadTestDataTest's log has the same
        // nine records.
        await(() -> log.exists() && lines(log).size() == 9);
        assertEquals("FE 01 60 00 00 64 00 00 03 20", lines(log).get(0));
        // Six live dots: a down, four moves and an up.
        assertEquals(6, live.size());

        // Replaying the file must give, on the offline-stroke path, the same dots that were seen
        // live.
        assertTrue(agent.readTestData(log.getPath()));
        assertEquals(live, replayed);
    }

    /**
     * Turns IO errors into AssertionError, so it can be called inside await's lambda, which cannot
     * throw checked exceptions.
     */
    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void exportedCommandLogHoldsTheTraffic() throws Exception {
        // A request and its answer give the command log traffic to export.
        agent.getPenName();
        awaitSignal("onReceivePenName " + pen.name);
        List<String> export = new CopyOnWriteArrayList<>();
        agent.exportBtLog(new ExportLogListener() {
            public void exportLogStart() { export.add("start"); }
            public void exportLogEnd() { export.add("end"); }
            public void exportLogError(String error) { export.add("error " + error); }
        });
        // The export finishes asynchronously and ends by calling exportLogEnd or exportLogError.
        await(() -> export.contains("end"));
        // the folder as the class saw external storage when first loaded (Robolectric gives each test its own)
        Field dir = SaveDotLogUtils.class.getDeclaredField("path");
        dir.setAccessible(true);
        File[] files = new File((String) dir.get(null)).listFiles();
        assertEquals(1, files.length);
        List<String> text = lines(files[0]);
        // Both the name request and its reply must appear in the file, each labelled with its
        // direction.
        assertTrue(text.contains("  app->pen  : A0 00"));
        assertTrue(text.contains("  pen->app  : A1 08 50 65 6E 2D 54 31 31 31"));
    }

    @Test
    public void aCommandLogExportThatCannotBeWrittenEndsInAnError() {
        agent.getPenName();
        awaitSignal("onReceivePenName " + pen.name);
        List<String> export = new CopyOnWriteArrayList<>();
        // mContext is static, so it is saved here and restored in finally to keep later exports
        // working.
        Context context = BLEFileUtil.mContext;
        BLEFileUtil.mContext = null; // no context to write with
        try {
            agent.exportBtLog(new ExportLogListener() {
                public void exportLogStart() { export.add("start"); }
                public void exportLogEnd() { export.add("end"); }
                public void exportLogError(String error) { export.add("error"); }
            });
            // Two entries mean the export has ended; the assert then requires start followed by
            // error, with no end.
            await(() -> export.size() == 2);
        } finally {
            BLEFileUtil.mContext = context;
        }
        assertEquals(List.of("start", "error"), export);
    }

    @Test
    public void aLargerInvalidDotDistanceDropsMoreMoves() {
        // At distance 0, a six-move stroke gives eight live dots: down, six moves, up.
        ble.write(Pen.stroke(100, 200, 6));
        await(() -> live.size() == 8);
        // At 1.5, a move closer than that to the last kept dot is dropped. From a down at 300: 301
        // is dropped (1), 302 kept (2), 303 dropped, 304 kept, 305 dropped, 306 kept, and the up
        // at 307 stays.
        agent.setInvalidDotDis(1.5f);
        ble.write(Pen.stroke(300, 200, 6));
        await(() -> live.size() == 13);
        assertEquals(List.of("PEN_DOWN 300 200", "PEN_MOVE 302 200", "PEN_MOVE 304 200", "PEN_MOVE 306 200",
                "PEN_UP 307 200"), live.subList(8, 13));
    }
}
