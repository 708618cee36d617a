/*
 * Checks that PenCommAgent sends one command at a time. With BlePen holding back write
 * acknowledgements, a second request stays unsent until releaseAck, and a later one waits the same
 * way. The recorder keeps only each signal's name and first argument, which is enough to find the
 * name, battery and time replies and their order.
 */
package com.midera.tqlpencomm;

import static com.midera.tqlpencomm.PenLink.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midera.stubs.pen.BlePen;
import com.midera.stubs.pen.Pen;
import com.midera.tqlpencomm.listener.TQLPenSignal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PenCommAgent's write queue, with the pen stand-in holding back its write callbacks: a command
 * goes out only after the callback of the one before.
 */
@RunWith(RobolectricTestRunner.class)
public class WriteQueueTest {

    private final List<String> signals = new CopyOnWriteArrayList<>();

    private static void await(BooleanSupplier condition) {
        PenLink.await(15000, condition);
    }

    @Test
    public void aSecondWriteWaitsForTheFirstOnesCallback() {
        PenCommAgent agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    signals.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return null;
                }));
        Pen pen = new Pen();
        BlePen ble = new BlePen(pen);
        PenLink.connect(agent);
        await(() -> signals.contains("onPenTimetickSetupResponse true"));

        // Frames written during connect are counted first, so only this test's frames are
        // compared.
        int before = ble.written.size();
        ble.holdAcks(true);
        agent.getPenName();
        agent.getPenPowerStatus();
        await(() -> ble.written.size() > before);
        // The pause gives the second request time to go out if the agent did not wait; exactly one
        // new frame must be there.
        pause(300);
        assertEquals(before + 1, ble.written.size());
        // One released acknowledgement lets exactly the queued battery request go.
        ble.releaseAck();
        await(() -> ble.written.size() == before + 2);
        // Issued while the battery write is still unacknowledged, so it must not go out either.
        agent.getPenRtc();
        pause(300);
        assertEquals(before + 2, ble.written.size());
        // Ending the hold releases the pending acknowledgement, so the time request is sent and
        // its reply carries pen.time().
        ble.holdAcks(false);
        await(() -> signals.contains("onReceivePenTime " + pen.time()));
        List<Integer> opcodes = new ArrayList<>();
        ble.written.stream().skip(before).forEach(frame -> opcodes.add(frame[0] & 0xFF));
        // Frames in send order: the name, battery and time requests.
        assertEquals(List.of(0xA0, 0xA8, 0xAA), opcodes);
        assertTrue(signals.indexOf("onReceivePenName " + pen.name) < signals.indexOf("onReceivePenBattery 86"));
        // This class has no tearDown, so the link is closed here to leave the shared agent
        // disconnected.
        PenLink.disconnect(agent, ble);
    }
}
