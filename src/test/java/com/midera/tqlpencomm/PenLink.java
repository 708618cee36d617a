package com.midera.tqlpencomm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;

import com.midera.stubs.pen.BlePen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the pen tests share: waiting for what the SDK and the pen stand-in do on their own threads,
 * and finding and connecting the stand-in the way the app does.
 */
public final class PenLink {

    private PenLink() {
    }

    /**
     * Polls every 10 ms, running the main looper's due tasks, until the condition holds (then runs
     * them once more); fails after timeoutMs.
     */
    public static void await(long timeoutMs, BooleanSupplier condition) {
        // The condition is checked before the deadline, so a condition that holds when time runs
        // out still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) break;
            if (System.currentTimeMillis() > end) fail("timed out");
            pause(10);
        }
        // Delivers callbacks posted by whatever made the condition true, so the caller's
        // assertions see them.
        ShadowLooper.idleMainLooper();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting the wait short unnoticed.
            throw new AssertionError(e);
        }
    }

    /** Scans with FindAllDevices and connects to the first pen found. */
    public static void connect(PenCommAgent agent) {
        List<BluetoothDevice> found = new ArrayList<>();
        agent.FindAllDevices(new BLEScanner.OnBLEScanListener() {
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) { found.add(device); }
            public void onScanFailed(BLEException e) { }
        });
        // Reads the list as soon as FindAllDevices returns. If the scan reported no pen by then,
        // get(0) fails here with an index error.
        assertTrue(agent.connect(found.get(0).getAddress()));
    }

    /** Drops the link and waits until the SDK, not just the pen, has seen it go. */
    public static void disconnect(PenCommAgent agent, BlePen ble) {
        agent.disconnect();
        // Both sides are checked, because the pen can drop the link before the SDK reports it.
        await(20000, () -> !ble.isLinked() && !agent.isConnect());
    }
}
