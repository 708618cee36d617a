package com.midera.tqlpencomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;

import com.midera.stubs.pen.BlePen;
import com.midera.stubs.pen.Pen;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PenLinkTest {

    private final List<String> signals = Collections.synchronizedList(new ArrayList<>());
    private final List<String> dots = Collections.synchronizedList(new ArrayList<>());
    private PenCommAgent agent;
    private Pen pen;
    private BlePen ble;

    @Before
    public void setUp() {
        agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    signals.add(call.toString());
                    return null;
                }));
        PenCommAgent.mDotTest = true;
        agent.setOnTestDataListener(new OnTestDataListener() {
            public void onReceiveDotNDK(Dot dot) { }
            public void onReceiveDotLinK(Dot dot) { dots.add("live " + dot.type + " " + dot.x); }
            public void onReceiveDotTest(Dot dot) { }
            public void onReceiveOfflineStrokesNDK(Dot dot) { }
            public void onReceiveOfflineStrokesLinK(Dot dot) { dots.add("offline " + dot.type + " " + dot.x); }
            public void onReceiveOfflineStrokesTest(Dot dot) { }
            public void onReceiveNumber() { }
        });
        pen = new Pen();
        ble = new BlePen(pen);
    }

    @After
    public void tearDown() {
        agent.disconnect();
        await(() -> !ble.isLinked());
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void awaitSignal(String signal) {
        await(() -> signals.contains(signal));
    }

    private void connect() {
        List<BluetoothDevice> found = new ArrayList<>();
        agent.FindAllDevices(new BLEScanner.OnBLEScanListener() {
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) { found.add(device); }
            public void onScanFailed(BLEException e) { }
        });
        assertEquals(1, found.size());
        assertEquals(pen.name, found.get(0).getName());
        assertTrue(agent.connect(found.get(0).getAddress()));
        awaitSignal("onConnected");
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> progress() {
        List<String> progress = new ArrayList<>();
        synchronized (signals) {
            for (String s : signals) if (s.startsWith("onReceiveOfflineProgress")) progress.add(s.substring(25));
        }
        return progress;
    }

    @Test
    public void connectsReadsThePenTakesALiveStrokeAndDisconnects() throws Exception {
        connect();
        awaitSignal("onReceivePenMac " + pen.mac);
        awaitSignal("onPenTimetickSetupResponse true");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = (System.currentTimeMillis() - format.parse("2010-01-01 00:00:00").getTime()) / 1000;
        assertTrue(Math.abs(pen.time() - now) <= 2);
        agent.getPenName();
        awaitSignal("onReceivePenName " + pen.name);

        ble.write(Pen.stroke(100, 200, 4));
        await(() -> dots.size() == 6);
        assertEquals(List.of("live PEN_DOWN 100", "live PEN_MOVE 101", "live PEN_MOVE 102", "live PEN_MOVE 103",
                "live PEN_MOVE 104", "live PEN_UP 105"), dots);

        agent.disconnect();
        awaitSignal("onDisconnected");
        assertFalse(agent.isConnect());
    }

    @Test
    public void aSecondWriteWaitsForTheFirstOnesCallback() {
        connect();
        awaitSignal("onPenTimetickSetupResponse true");
        int before = ble.written.size();
        ble.holdAcks(true);
        agent.getPenName();
        agent.getPenPowerStatus();
        pause(300);
        assertEquals(before + 1, ble.written.size());
        ble.releaseAck();
        await(() -> ble.written.size() == before + 2);
        agent.getPenRtc();
        pause(300);
        assertEquals(before + 2, ble.written.size());
        ble.holdAcks(false);
        awaitSignal("onReceivePenTime " + pen.time());
        List<Integer> opcodes = new ArrayList<>();
        for (byte[] frame : ble.written.subList(before, ble.written.size())) opcodes.add(frame[0] & 0xFF);
        assertEquals(List.of(0xA0, 0xA8, 0xAA), opcodes);
        assertTrue(signals.indexOf("onReceivePenName " + pen.name) < signals.indexOf("onReceivePenBattery 86 false"));
    }

    @Test
    public void offlineCountTransferPauseContinueStopAndDelete() {
        ble.write(Pen.stroke(100, 200, 5));
        ble.write(Pen.stroke(300, 200, 5));
        connect();
        agent.getPenOfflineDataList();
        awaitSignal("onOfflineDataList 200");
        assertEquals(20, agent.getOfflineNum());

        ble.packetInterval = 100;
        agent.ReqOfflineDataTransfer(true);
        await(() -> !progress().isEmpty());
        agent.PauseOrContinueOfflineData(false);
        awaitSignal("onPenPauseOfflineDataTransferResponse true");
        int sent = progress().size();
        pause(300);
        assertEquals(sent, progress().size());
        agent.PauseOrContinueOfflineData(true);
        awaitSignal("onPenContinueOfflineDataTransferResponse true");
        awaitSignal("onFinishedOfflineDownload true");
        assertEquals(List.of("10", "20", "30", "40", "50", "60", "70", "80", "90", "100"), progress());
        assertEquals(List.of("offline PEN_DOWN 100", "offline PEN_MOVE 101", "offline PEN_MOVE 102",
                "offline PEN_MOVE 103", "offline PEN_MOVE 104", "offline PEN_MOVE 105", "offline PEN_UP 106",
                "offline PEN_DOWN 300", "offline PEN_MOVE 301", "offline PEN_MOVE 302", "offline PEN_MOVE 303",
                "offline PEN_MOVE 304", "offline PEN_MOVE 305", "offline PEN_UP 306"), dots);

        agent.ReqOfflineDataTransfer(true);
        await(() -> progress().size() > 10);
        agent.ReqOfflineDataTransfer(false);
        awaitSignal("onStopOfflineDownload true");
        pause(300);
        assertTrue(progress().size() < 20);
        assertEquals(1, Collections.frequency(signals, "onFinishedOfflineDownload true"));

        agent.RemoveOfflineData();
        awaitSignal("onPenDeleteOfflineDataResponse true");
        assertEquals(0, agent.getOfflineNum());
        agent.getPenOfflineDataList();
        awaitSignal("onOfflineDataList 0");
    }

    @Test
    public void aDroppedLinkIsRetriedFourTimesThenReportedFailed() {
        connect();
        ble.setInRange(false);
        awaitSignal("onConnectFailed");
        assertEquals(5, ble.connectRequests);
        assertTrue(signals.stream().anyMatch(s -> s.startsWith("onException")));
    }
}
