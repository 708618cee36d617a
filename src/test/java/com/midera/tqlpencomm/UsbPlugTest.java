/*
 * Runs the USB plug flow as one test. A UsbPen is plugged in before connectUsbDevice, which has to
 * ask for permission; then the app disconnects, connects again, and the cable is pulled. Uses
 * UsbLinkTest's record, await and status helpers on the agent taken from App.
 */
package com.midera.tqlpencomm;

import static com.midera.tqlpencomm.UsbLinkTest.await;
import static com.midera.tqlpencomm.UsbLinkTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midera.app.App;
import com.midera.smartpen.DotTestActivity;
import com.midera.stubs.pen.Pen;
import com.midera.stubs.pen.UsbPen;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The USB pen plugged in while the dot-test screen is up: one test, since the SDK's USB receiver
 * (permission, attach, detach broadcasts) is registered once per JVM, in its first test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPen.Permission.class, UsbPen.Cable.class})
public class UsbPlugTest {

    @Test
    public void connectsAskingPermissionAndAfterADisconnectUnplugIsStillReported() {
        // The screen is set up first, so record wraps the app's listener.
        ActivityController<DotTestActivity> controller = Robolectric.buildActivity(DotTestActivity.class).setup();
        PenCommAgent agent = PenCommAgent.GetInstance(App.getInstance());
        List<String> signals = UsbLinkTest.record(agent);
        Pen pen = new Pen();
        UsbPen usb = new UsbPen(pen, true, 64);

        agent.connectUsbDevice();
        await(() -> signals.contains("onReceivePenType TQL-Q01"));
        // onConnected must be signalled before the pen-type reply.
        assertTrue(signals.indexOf("onConnected") < signals.indexOf("onReceivePenType TQL-Q01"));
        assertTrue(status(controller.get()), status(controller.get()).startsWith("已连接"));
        assertEquals(1, agent.getConnectedDeviceType());
        // Waiting for the dot-type reply as well keeps late replies from the first connect out of
        // the list cleared below.
        await(() -> signals.contains("onReceivePenDotType " + pen.dotType));

        App.getInstance().deviceDisConnect();
        // Cleared after the app's disconnect, so the signals awaited next come only from the
        // second connect and the unplug.
        signals.clear();
        agent.connectUsbDevice();
        await(() -> signals.contains("onConnected"));
        // The second link ends from the device side; the detach must still end in onDisconnected,
        // even after the earlier app-side disconnect.
        usb.unplug();
        await(() -> signals.contains("onDisconnected"));
        assertEquals("未连接笔", status(controller.get()));
        controller.pause().stop().destroy();
    }
}
