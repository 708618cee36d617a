/*
 * Drives the dot-test screen, launched through the app's launcher intent, against Pen and BlePen
 * objects that the tests write strokes to and inspect. setUp builds both objects and the activity.
 * connect() then walks the search screen until the pen is linked. Each test taps controls and uses
 * PenLink.await to wait until the pen, the link or the screen reaches a state, while the tap,
 * counter, dialog and popup helpers idle the main looper so posted UI work runs before asserting.
 * tearDown unregisters from EventBus, destroys the activity and disconnects the link.
 */
package com.midera.smartpen;

import static com.midera.tqlpencomm.PenLink.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midera.app.App;
import com.midera.stubs.pen.BlePen;
import com.midera.stubs.pen.Pen;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenLink;
import com.midera.util.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The pen jobs of the dot-test screen, started as the launcher starts it, with the pen stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {
    /**
     * Frames of the three counter panels, indexed 0 to 2 by counters().
     */
    private static final int[] PANELS = {R.id.frame_view_1, R.id.frame_view_2, R.id.frame_view_3};
    private Pen pen;
    private BlePen ble;
    private ActivityController<DotTestActivity> main;
    /**
     * Time of the previous tap, so tap() can space taps out; it starts at 0, so the first tap
     * never waits.
     */
    private long lastClick;
    /**
     * Copy-on-write because onProgress runs on whichever thread posts the event while the test
     * thread reads the list.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        pen = new Pen();
        ble = new BlePen(pen);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolves the activity the launcher intent opens, so the screen is started under the
        // class the manifest names, as a launcher would start it.
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        main = Robolectric.buildActivity(DotTestActivity.class,
                new Intent(launcher).setClassName(context, info.activityInfo.name)).setup();
    }

    @After
    public void tearDown() {
        // Only getsTheOfflineDataWithPauseAndContinue registers this object, yet unregister runs
        // after every test.
        EventBus.getDefault().unregister(this);
        main.pause().stop().destroy();
        // Disconnects the PenCommAgent from this test's BlePen link after the activity is gone.
        PenLink.disconnect(PenCommAgent.GetInstance(RuntimeEnvironment.getApplication()), ble);
    }

    @Subscribe
    public void onProgress(Events.ReceiveOfflineProgress event) {
        // The finished event is dropped, so the list holds only the reported steps, e.g. 10
        // through 100.
        if (!event.finished) progress.add(event.progress);
    }

    private static void await(BooleanSupplier condition) {
        // Polls the condition for up to 20000 ms through PenLink.await.
        PenLink.await(20000, condition);
    }

    /** A tap on the dot-test screen: it drops taps less than 500 ms apart. */
    private void tap(int id) {
        // Waits out the rest of 520 ms since the last tap, 20 ms beyond the screen's guard; e.g. a
        // tap 300 ms after the previous one first pauses 220 ms.
        pause(Math.max(0, lastClick + 520 - System.currentTimeMillis()));
        main.get().findViewById(id).performClick();
        lastClick = System.currentTimeMillis();
        // Runs the click's posted work on the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        return text(main.get().getWindow().getDecorView(), R.id.tv_pen_status);
    }

    /** A panel's counters, as they read once the screen has redrawn them. */
    private String counters(int panel) {
        // Posting the reply event and idling the main looper refreshes the counter text before it
        // is read; the await calls in the tests call this again until the counts arrive.
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
        ShadowLooper.idleMainLooper();
        return text(main.get().findViewById(PANELS[panel]), R.id.fragment_downDot_test);
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void confirm() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The get-data tap first shows a warning with this message; pressing its positive button
        // goes on to the transfer.
        assertEquals(main.get().getString(R.string.Donot_charge_offline), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup was shown or the latest was dismissed, so tests can await its showing
        // and assert its closing.
        return popup == null || !popup.isShowing() ? null : popup.getContentView();
    }

    /** From the status text through the search screen; returns the address the list showed. */
    private String connect() {
        tap(R.id.tv_pen_status);
        // Tapping the status while unlinked must start SearchActivity.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // Moves the dot-test screen to the background, as it would be while the search screen is
        // in front.
        main.pause().stop();
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, next).setup();
        RecyclerView list = search.get().findViewById(R.id.rv_devices);
        // The list must show exactly one device, this test's pen.
        await(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertEquals(pen.name, text(item, android.R.id.text1));
        item.performClick();
        // Picking the device finishes the search screen; the helper returns only once the restored
        // dot-test screen's app reports the pen's battery.
        await(() -> search.get().isFinishing());
        search.pause().stop().destroy();
        main.restart().resume();
        await(() -> App.getInstance().getDeviceBattery() == pen.battery);
        // The item view keeps its text after the search screen is destroyed, so its second line
        // gives the address it showed.
        return text(item, android.R.id.text2);
    }

    @Test
    public void searchesConnectsShowsThePenAndChangesIt() {
        assertEquals("未连接笔", status());
        assertEquals(pen.mac, connect());
        assertEquals("已连接：" + pen.name, status());
        // the pen's clock was set: seconds since 2010-01-01, local time
        long now = (System.currentTimeMillis() - new GregorianCalendar(2010, 0, 1).getTimeInMillis()) / 1000;
        // Allows 2 s of drift between the clock value the pen received and the one computed here.
        await(() -> Math.abs(pen.time() - now) <= 2);

        tap(R.id.tv_pen_status);
        assertEquals("笔名称：" + pen.name, text(dialog(), R.id.tv_pen_name));
        assertEquals("笔地址：" + pen.mac, text(dialog(), R.id.tv_pen_mac));
        assertEquals("电量：86%", text(dialog(), R.id.tv_pen_battery));
        // the window keeps the layout's 260dp width (Dialog.setContentView(View) drops its layout params)
        assertEquals(Math.round(260 * main.get().getResources().getDisplayMetrics().density), dialog().getWidth());
        dialog().findViewById(R.id.tv_change_pen).performClick();
        // Changing the pen unlinks it, resets the status text and opens the search screen again.
        await(() -> !ble.isLinked() && status().equals("未连接笔"));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLiveStrokeIsDrawnAndCountedInTheThreePanels() {
        connect();
        ble.write(Pen.stroke(100, 200, 5));
        // For one five-dot stroke, panel 0 counts 9 dots and panels 1 and 2 count 7, each with one
        // down dot.
        await(() -> counters(2).equals("总D点数：1 / 总数: 7"));
        assertEquals("总D点数：1 / 总数: 9", counters(0));
        assertEquals("总D点数：1 / 总数: 7", counters(1));
    }

    @Test
    public void getsTheOfflineDataWithPauseAndContinue() {
        EventBus.getDefault().register(this);
        // Strokes written before connecting stay stored on the pen as offline data.
        ble.write(Pen.stroke(100, 200, 5));
        ble.write(Pen.stroke(300, 200, 5));
        connect();
        tap(R.id.dot_test_get_dataNumber);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("200bytes", text(dialog(), R.id.textView2));
        dialog().findViewById(R.id.button).performClick();

        // One packet per second, slow enough to pause before the transfer ends.
        ble.packetInterval = 1000;
        tap(R.id.dot_test_get_data);
        confirm();
        await(() -> popup() != null);
        popup().findViewById(R.id.tv_pause_continue).performClick();
        // Waits until the pause reaches the pen as the last written frame, one starting with byte
        // 0xCB.
        await(() -> ble.written.get(ble.written.size() - 1)[0] == (byte) 0xCB);
        pause(100);
        ShadowLooper.idleMainLooper();
        int held = progress.size();
        // Progress must stand still for 1.2 s, longer than one packet interval, and stay short of
        // the ten steps.
        pause(1200);
        ShadowLooper.idleMainLooper();
        assertEquals(held, progress.size());
        assertTrue(held < 10);
        // The popup shows the last progress received, and its button now offers to continue.
        assertEquals(progress.get(held - 1) + "%", text(popup(), R.id.tv_progress));
        assertEquals("继续", text(popup(), R.id.tv_pause_continue));

        // Fast packets so the rest of the transfer arrives well within the await.
        ble.packetInterval = 5;
        popup().findViewById(R.id.tv_pause_continue).performClick();
        await(() -> text(popup(), R.id.tv_progress).equals("100%"));
        // Ten steps of 10, none repeated or skipped across the pause.
        assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100), progress);
        // The popup closes after the last step once 200 ms of main-looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(null, popup());
        // Twice the single-stroke counts: 18 and 14 against 9 and 7.
        assertEquals("总D点数：2 / 总数: 18", counters(0));
        assertEquals("总D点数：2 / 总数: 14", counters(1));
        assertEquals("总D点数：2 / 总数: 14", counters(2));
    }

    @Test
    public void stopsTheTransferFromThePopupAndTheStopButton() {
        ble.write(Pen.stroke(100, 200, 5));
        connect();
        tap(R.id.dot_test_get_dataNumber);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        dialog().findViewById(R.id.button).performClick();
        ble.packetInterval = 1000;

        tap(R.id.dot_test_get_data);
        confirm();
        await(() -> popup() != null);
        popup().findViewById(R.id.tv_pause_stop).performClick();
        // The popup's stop closes it at once; the pen then stops sending.
        assertEquals(null, popup());
        await(() -> !pen.isSending());

        tap(R.id.dot_test_get_data);
        confirm();
        await(() -> popup() != null);
        // The screen's own stop button also closes the popup.
        tap(R.id.dot_test_stop_data);
        assertEquals(null, popup());
        await(() -> !pen.isSending());
        // Exactly two written frames start with byte 0xC2 and carry 0 as their third byte, one for
        // each stop above.
        assertEquals(2, ble.written.stream().filter(f -> f[0] == (byte) 0xC2 && f[2] == 0).count());
    }

    @Test
    public void deletesTheOfflineData() {
        ble.write(Pen.stroke(100, 200, 5));
        connect();
        tap(R.id.dot_test_del_data);
        // The delete tap asks first; the dialog's connect button confirms.
        assertEquals(main.get().getString(R.string.isDeleteData), text(dialog(), R.id.tv_connect_tip));
        dialog().findViewById(R.id.connect).performClick();
        await(() -> pen.storedRecords() == 0);

        tap(R.id.dot_test_get_dataNumber);
        await(() -> dialog().findViewById(R.id.textView2) != null);
        // After deletion, the data-number dialog reports no stored bytes.
        assertEquals("0bytes", text(dialog(), R.id.textView2));
    }

    @Test
    public void aLostPenIsRetriedFourTimesThenShownNotConnected() {
        connect();
        // Taking the pen out of range drops the link.
        ble.setInRange(false);
        await(() -> status().equals("未连接笔"));
        // One request from connect() plus four retries makes 5.
        assertEquals(5, ble.connectRequests);
        assertFalse(App.getInstance().isDeviceConnected());
    }
}
