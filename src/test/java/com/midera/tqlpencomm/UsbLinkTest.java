/*
 * Connects PenCommAgent to a UsbPen registered with the shadow UsbManager while DotTestActivity
 * runs, and checks the signals, the status text and the dot counts the screen shows. record wraps
 * the app's own TQLPenSignal in a proxy that logs each call and then forwards it, so the screen
 * still updates. UsbPlugTest reuses record, await and status. connect registers the device with
 * permission granted, clears earlier signals and waits for the pen-type reply. tearDown drops the
 * USB link before the activity is destroyed.
 */
package com.midera.tqlpencomm;

import static com.midera.tqlpencomm.PenLink.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.TextView;

import com.midera.app.App;
import com.midera.smartpen.DotTestActivity;
import com.midera.smartpen.R;
import com.midera.stubs.pen.Pen;
import com.midera.stubs.pen.UsbPen;
import com.midera.tqlpencomm.listener.TQLDeviceListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.UsbController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The USB pen through PenCommAgent as the app joins it, with the dot-test screen up. The app
 * already holds the permission for the pen here; UsbPlugTest asks for it (the SDK registers its
 * USB receiver once, in the first test of a JVM, so broadcasts only reach it there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPen.Permission.class, UsbPen.Cable.class})
public class UsbLinkTest {
    // The screen's three panel views in order; downDots reads the down-dot counter inside one of
    // them.
    private static final int[] PANELS = {R.id.frame_view_1, R.id.frame_view_2, R.id.frame_view_3};
    private ActivityController<DotTestActivity> controller;
    private DotTestActivity activity;
    private PenCommAgent agent;
    private List<String> signals;
    // One Pen behind every UsbPen a test creates, so battery and stored records carry across
    // reconnects within that test.
    private final Pen pen = new Pen();

    @Before
    public void setUp() {
        // The screen is built first, so the app's signal listener exists when record wraps it.
        controller = Robolectric.buildActivity(DotTestActivity.class).setup();
        activity = controller.get();
        agent = PenCommAgent.GetInstance(App.getInstance());
        signals = record(agent);
        PenCommAgent.mDotTest = true;
    }

    @After
    public void tearDown() {
        // Drops any link a test left open, so the next test's connect starts unlinked.
        agent.disconnectionUsbDevice();
        controller.pause().stop().destroy();
    }

    /** The signals the app's listener gets, recorded on their way to it. */
    static List<String> record(PenCommAgent agent) {
        List<String> signals = new CopyOnWriteArrayList<>();
        TQLPenSignal app = agent.getTQLPenSignal();
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(UsbLinkTest.class.getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    signals.add(call.toString());
                    // Forwarding keeps the app's own handling running, including App.mBattery and
                    // the status text that the tests read.
                    return method.invoke(app, args);
                }));
        return signals;
    }

    /** Waits for the condition, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) {
        PenLink.await(15000, condition);
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_pen_status)).getText().toString();
    }

    private String downDots(int panel) {
        // Each panel's fragment has a down-dot view whose text holds the down-dot count and the
        // total dot count.
        return ((TextView) activity.findViewById(PANELS[panel]).findViewById(R.id.fragment_downDot_test)).getText().toString();
    }

    private UsbPen connect(boolean hid, int packetSize) {
        // hid selects the HID transport, which uses the control pipe, or bulk. packetSize is the
        // endpoint size, and 1 splits every frame into single bytes.
        UsbPen usb = new UsbPen(pen, hid, packetSize);
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // true registers the device with permission already granted, so connectUsbDevice can open
        // it without asking.
        shadowOf(manager).addOrUpdateUsbDevice(usb.device, true);
        // Cleared so that the awaited pen-type reply comes from this connect and not an earlier
        // one.
        signals.clear();
        agent.connectUsbDevice();
        await(() -> signals.contains("onReceivePenType TQL-Q01"));
        return usb;
    }

    @Test
    public void aLiveStrokeReachesTheThreePanels() {
        UsbPen usb = connect(true, 64);
        // 1 is the device type while the USB pen is linked; the disconnect tests expect -1
        // afterwards.
        assertEquals(1, agent.getConnectedDeviceType());
        usb.write(Pen.stroke(100, 200, 4));
        // panel 0 counts the decoder's raw dots (three zero-force records end the stroke)
        List<String> expected = List.of("总D点数：1 / 总数: 8", "总D点数：1 / 总数: 6", "总D点数：1 / 总数: 6");
        // All three panels are compared together, so the wait ends only when each shows its final
        // count.
        await(() -> expected.equals(List.of(downDots(0), downDots(1), downDots(2))));
    }

    @Test
    public void batteryIsAnsweredOverTheControlPipeAndOverBulk() {
        // Set before connecting; App.mBattery is filled from the forwarded battery signal.
        pen.battery = 57;
        UsbPen hid = connect(true, 64);
        agent.getPenPowerStatus();
        await(() -> App.mBattery == 57);
        // The HID link is closed before the bulk one opens, and each reads the Pen's battery at
        // that moment.
        agent.disconnectionUsbDevice();
        pen.battery = 43;
        UsbPen bulk = connect(false, 64);
        agent.getPenPowerStatus();
        await(() -> App.mBattery == 43);
        // Both links must have carried the battery request frame, whose first byte is 0xA8.
        assertTrue(hid.written.stream().anyMatch(frame -> frame[0] == (byte) 0xA8));
        assertTrue(bulk.written.stream().anyMatch(frame -> frame[0] == (byte) 0xA8));
    }

    @Test
    public void disconnectIsReported() {
        connect(true, 64);
        // The status text doubles as the failure message if it lacks the connected prefix.
        assertTrue(status(activity), status(activity).startsWith("已连接"));
        agent.disconnectionUsbDevice();
        await(() -> signals.contains("onDisconnected"));
        assertEquals("未连接笔", status(activity));
        assertEquals(-1, agent.getConnectedDeviceType());
    }

    @Test
    public void aDetachedPenStoresItsStrokesAndTheAppsDisconnectIsReported() {
        UsbPen usb = connect(true, 64);
        // Once the agent drops the link, the Pen keeps taking strokes and stores them: nine
        // records for a four-move stroke.
        agent.disconnectionUsbDevice();
        usb.write(Pen.stroke(100, 200, 4));
        await(() -> pen.storedRecords() == 9);

        // After reconnecting, a disconnect started through App must still reach onDisconnected and
        // reset the screen.
        connect(true, 64);
        App.getInstance().deviceDisConnect();
        await(() -> signals.contains("onDisconnected"));
        assertEquals("未连接笔", status(activity));
        assertEquals(-1, agent.getConnectedDeviceType());
    }

    @Test
    public void aDisconnectReachesADeviceListenerWithoutASignalListener() {
        connect(true, 64);
        List<String> device = new CopyOnWriteArrayList<>();
        // The recorder from setUp is put back in finally, so tearDown's disconnect is recorded as
        // usual.
        TQLPenSignal recorder = agent.getTQLPenSignal();
        // With no signal listener, only the device listener can hear the disconnect.
        agent.setTQLPenSignalListener(null);
        agent.setDeviceListener(new TQLDeviceListener() {
            public void onConnected() { device.add("onConnected"); }
            public void onDisconnected() { device.add("onDisconnected"); }
        });
        try {
            agent.disconnectionUsbDevice();
        } finally {
            agent.setDeviceListener(null);
            agent.setTQLPenSignalListener(recorder);
        }
        // Checked with no await, so the single onDisconnected must already have arrived by the
        // time disconnectionUsbDevice returns.
        assertEquals(List.of("onDisconnected"), device);
        assertEquals(-1, agent.getConnectedDeviceType());
    }

    @Test
    public void aFlashTypeReplyOf0x80IsType1() {
        UsbPen usb = connect(true, 64);
        // An unprompted flash-type reply whose last byte is 0x80; it is reported as type 1, with
        // the raw byte unsigned as 128.
        usb.send(new byte[]{(byte) 0xD0, 6, 0x00, 0x17, 0x63, 0x00, 0x01, (byte) 0x80});
        await(() -> signals.contains("onReceivePenFlashType 1 128"));
    }

    @Test
    public void aDeviceWithoutAnInEndpointIsRefusedAndNotRead() {
        // An exception on another thread would not fail the test, so a default handler collects
        // any such exception for the final check. The previous handler is restored in finally.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            new UsbPen(pen, true, 64); // plugged in, so the cable lets an interface be claimed
            // An HID interface whose only endpoint has address 0x01, which is an OUT direction, so
            // there is no IN endpoint to read from.
            UsbInterface outOnly = new UsbInterface(0, 0, "pen", UsbConstants.USB_CLASS_HID, 0, 0);
            outOnly.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
            UsbConfiguration configuration = new UsbConfiguration(1, "pen", 0x80, 50);
            configuration.setInterfaces(new Parcelable[]{outOnly});
            // Uses the pen's vendor and product IDs, so the missing IN endpoint is the only thing
            // that sets it apart.
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/003", UsbPen.VENDOR_ID, UsbPen.PRODUCT_ID,
                    0, 0, 0, "pen", "pen", "1.00", new UsbConfiguration[]{configuration}, "1", false, false, false,
                    false, false).build(new IUsbSerialReader.Stub() {
                        public String getSerial(String packageName) { return "1"; }
                    });
            List<String> results = new CopyOnWriteArrayList<>();
            // UsbController is used on its own, without the agent, so its connect result and
            // callbacks can be seen directly.
            UsbController usb = new UsbController(activity.getApplicationContext());
            usb.setUsbCallbackListener(new UsbController.UsbCallbackListener() {
                public void connectionSuccess() { results.add("connectionSuccess"); }
                public void connectionFailed(String reason) { results.add("connectionFailed " + reason); }
                public void disconnection() { results.add("disconnection"); }
                public void receiveData(byte[] bytes) { results.add("receiveData"); }
            });
            assertFalse(usb.connect(device));
            // The pause leaves time for any background read to run and show up in results or
            // uncaught.
            pause(300);
            assertEquals(List.of("connectionFailed usbEndpointIn == null"), results);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void packetsShorterThanTwoBytesOrWithALengthPastTheirEndAreDropped() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            UsbPen usb = connect(true, 64);
            // The header record of a stroke at x 500 is placed after a two-byte prefix whose
            // length byte claims 63 bytes, though only 10 follow.
            byte[] header = Pen.stroke(500, 200, 0).get(0);
            byte[] tooLong = new byte[12];
            tooLong[0] = (byte) 0xD1;
            tooLong[1] = 63;
            System.arraycopy(header, 0, tooLong, 2, 10);
            usb.send(tooLong);
            usb.write(Pen.stroke(100, 200, 4));
            // The normal stroke afterwards must still reach panel 2 as six dots, so the bad packet
            // was dropped and the stream kept decoding.
            await(() -> downDots(2).contains("总数: 6"));
            agent.disconnectionUsbDevice();

            // With 1-byte packets the two-byte frame can only arrive as packets shorter than two
            // bytes.
            UsbPen oneByte = connect(true, 1);
            oneByte.send(new byte[]{(byte) 0xD1, 10});
            pause(300);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
