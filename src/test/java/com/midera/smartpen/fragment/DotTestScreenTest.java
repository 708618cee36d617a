/*
 * Checks the dot-test screen's three panels with no pen linked, feeding dots by posting
 * ReceiveDotNDK events and reading panel 0's stored table. Panel 0 does its database work on its
 * own executor. onPanel0Thread runs a job there and waits for it, so reads follow queued writes,
 * and with a no-op job it acts as a barrier that lets earlier queued work finish. Counter text is
 * read after posting an onReceiveMcuReply event and idling the main looper. The tests cover the
 * initial texts, routing of NDK dots, clearing, paging stored dots twenty at a time, and panels
 * that survive recreation or a rebuilt view.
 */
package com.midera.smartpen.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midera.room.RoomDotNDK;
import com.midera.room.dao.RoomDotDaoNDK;
import com.midera.room.database.OriginalDotDataNDK;
import com.midera.smartpen.DotTestActivity;
import com.midera.smartpen.R;
import com.midera.smartpen.bean.BitTestBean;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.util.Events;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DotTestScreenTest {
    private static final int[] PANELS = {R.id.frame_view_1, R.id.frame_view_2, R.id.frame_view_3};
    private ActivityController<DotTestActivity> controller;
    private DotTestActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(DotTestActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String text(int panel, int id) {
        // Looks the id up inside one panel's frame, because every panel uses the same ids.
        return ((TextView) activity.findViewById(PANELS[panel]).findViewById(id)).getText().toString();
    }

    private DotTestNDKFragment panel0() {
        return (DotTestNDKFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_view_1);
    }

    /** Runs on panel 0's own database thread, after what it has queued. */
    private <T> T onPanel0Thread(Supplier<T> job) throws Exception {
        // Blocks until the job has run on the panel's executor and returns its value; the tests
        // rely on it running after work already queued there.
        return CompletableFuture.supplyAsync(job, panel0().executor).get();
    }

    /** Stores dots "dot 0" .. "dot count-1" in panel 0's table, on the panel's own thread. */
    private void storeNdkDots(int count) throws Exception {
        // The same table panel 0 writes to, as the clear test confirms.
        RoomDotDaoNDK table = OriginalDotDataNDK.getInstance(activity).roomDotDao();
        onPanel0Thread(() -> {
            for (int i = 0; i < count; i++) {
                table.addDot(new RoomDotNDK("dot " + i, 1));
            }
            return null;
        });
    }

    private void postNdkDot(int counter, Dot.DotType type) {
        // The counter also sets x as 10 + counter, so counters 1 and 3 leave a gap of one.
        EventBus.getDefault().post(new Events.ReceiveDotNDK(new Dot(counter, 0, 0, 100, 1, 0, 10 + counter, 20, 0, 0, 300, 0, type)));
    }

    @Test
    public void showsThreePanelsWithTitlesAndCounters() {
        assertEquals("原始数据,解析", text(0, R.id.fragment_name));
        assertEquals("NDK过滤后,没有平滑", text(1, R.id.fragment_name));
        assertEquals("全部算法\n(平滑滤波算法不计入其中)", text(2, R.id.fragment_name));
        for (int panel = 0; panel < 3; panel++) {
            assertEquals("总D点数：0 / 总数: 0", text(panel, R.id.fragment_downDot_test));
            assertEquals("UD点不连续数：0 / 0%", text(panel, R.id.fragment_UpDownDot_test));
            assertEquals("M点不连续数：0 / 0%", text(panel, R.id.fragment_MoveDot_test));
        }
        // No pen is linked in these tests.
        assertEquals("未连接笔", ((TextView) activity.findViewById(R.id.tv_pen_status)).getText().toString());
    }

    @Test
    public void ndkDotReachesPanel0Only() {
        postNdkDot(1, Dot.DotType.PEN_DOWN);
        // Posted so the panels refresh their counter text before it is read.
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
        ShadowLooper.idleMainLooper();

        // Only panel 0 takes NDK dots; panels 1 and 2 stay at zero.
        assertEquals("总D点数：1 / 总数: 1", text(0, R.id.fragment_downDot_test));
        assertEquals("总D点数：0 / 总数: 0", text(1, R.id.fragment_downDot_test));
        assertEquals("总D点数：0 / 总数: 0", text(2, R.id.fragment_downDot_test));
    }

    @Test
    public void clearResetsCountersAndTable() throws Exception {
        RoomDotDaoNDK table = OriginalDotDataNDK.getInstance(activity).roomDotDao();
        postNdkDot(1, Dot.DotType.PEN_DOWN);
        postNdkDot(3, Dot.DotType.PEN_MOVE);
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
        ShadowLooper.idleMainLooper();
        // Counters 1 and 3 skip 2, so one of the two dots breaks the sequence: 1 of 2 is 50.00%.
        assertEquals("M点不连续数：1 / 50.00%", text(0, R.id.fragment_MoveDot_test));
        assertEquals(2, (int) onPanel0Thread(() -> table.getDots().size()));

        // The clear button empties both the counters and the table.
        activity.findViewById(R.id.dot_test_del_view).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("总D点数：0 / 总数: 0", text(0, R.id.fragment_downDot_test));
        assertEquals("M点不连续数：0 / 0%", text(0, R.id.fragment_MoveDot_test));
        assertEquals(0, (int) onPanel0Thread(() -> table.getDots().size()));
    }

    @Test
    public void pagesStoredDotsTwentyAtATime() throws Exception {
        RoomDotDaoNDK table = OriginalDotDataNDK.getInstance(activity).roomDotDao();
        DotTestNDKFragment panel = panel0();
        List<List<BitTestBean>> pages = onPanel0Thread(() -> {
            for (int i = 0; i < 25; i++) {
                // Dot 21 alone is stored with 0, and it is the second item of page 1.
                table.addDot(new RoomDotNDK("dot " + i, i == 21 ? 0 : 1));
            }
            List<List<BitTestBean>> result = new ArrayList<>();
            for (int number = 0; number < 2; number++) {
                List<BitTestBean> page = new ArrayList<>();
                // Page 0 gets dots 0 to 19 and page 1 the remaining 5 of 25, read on the panel's
                // thread.
                panel.addAdapterData(page, number);
                result.add(page);
            }
            return result;
        });

        assertEquals(20, pages.get(0).size());
        assertEquals("dot 0", pages.get(0).get(0).info);
        assertEquals(5, pages.get(1).size());
        assertEquals("dot 20", pages.get(1).get(0).info);
        // The stored 0 of dot 21 reads back as flag true.
        assertEquals(true, pages.get(1).get(1).flag);
    }

    @Test
    public void headerTapShowsTheStoredDotsAndScrollingToTheEndLoadsTheNextPage() throws Exception {
        storeNdkDots(25);
        View panel = activity.findViewById(PANELS[0]);
        RecyclerView list = panel.findViewById(R.id.fragment_dot_recyclerView);
        // Tapping the header opens the list and loads the first page on the panel's thread; the
        // barrier and idle let that page reach the adapter.
        panel.findViewById(R.id.fragment_dot_rl_layout).performClick();
        onPanel0Thread(() -> null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling to the last of 20 items asks for page 1; a second of looper time lets the
        // smooth scroll finish before the barrier waits for the load.
        list.smoothScrollToPosition(19);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        onPanel0Thread(() -> null);
        ShadowLooper.idleMainLooper();
        // 20 shown plus the 5 left makes 25.
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void aRecreatedScreenHasOnePanelPerFrameAndClearReachesIt() {
        // Three fragments after recreation means no panel was added twice.
        controller.recreate();
        activity = controller.get();
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());

        postNdkDot(1, Dot.DotType.PEN_DOWN);
        // No refresh event is posted, so the clear alone resets the text.
        activity.findViewById(R.id.dot_test_del_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("总D点数：0 / 总数: 0", text(0, R.id.fragment_downDot_test));
    }

    @Test
    public void aPanelWhoseViewIsMadeAgainKeepsCountingDots() {
        DotTestNDKFragment panel = panel0();
        // Detaching and attaching destroys and rebuilds the panel's view while the fragment object
        // stays the same.
        activity.getSupportFragmentManager().beginTransaction().detach(panel).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(panel).commitNow();

        postNdkDot(1, Dot.DotType.PEN_DOWN);
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
        ShadowLooper.idleMainLooper();
        assertEquals("总D点数：1 / 总数: 1", text(0, R.id.fragment_downDot_test));
    }

    @Test
    public void twoPagesQueuedBeforeTheFirstIsShownBothArrive() throws Exception {
        storeNdkDots(60);
        View panel = activity.findViewById(PANELS[0]);
        RecyclerView list = panel.findViewById(R.id.fragment_dot_recyclerView);
        panel.findViewById(R.id.fragment_dot_rl_layout).performClick();
        if (list.getVisibility() != View.VISIBLE) { // the panel is shared with earlier tests' screens
            panel.findViewById(R.id.fragment_dot_rl_layout).performClick();
        }
        onPanel0Thread(() -> null);
        ShadowLooper.idleMainLooper();

        // the database thread is busy while two scrolls to the end ask for pages 1 and 2
        CountDownLatch busy = new CountDownLatch(1);
        // The latch holds the executor until both page requests are queued behind it.
        panel0().executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        for (int i = 0; i < 2; i++) {
            // Scrolls back to the top first, so each smooth scroll reaches the end anew and asks
            // for a page.
            list.scrollToPosition(0);
            ShadowLooper.idleMainLooper();
            list.smoothScrollToPosition(19);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Releases the executor so the queued page loads run.
        busy.countDown();
        onPanel0Thread(() -> null);
        ShadowLooper.idleMainLooper();

        // mData is read by reflection to see the adapter's items directly.
        List<BitTestBean> shown = ReflectionHelpers.getField(list.getAdapter(), "mData");
        // Three pages of 20: the second request must load page 2, not page 1 again, which items 20
        // and 40 check.
        assertEquals(60, shown.size());
        assertEquals("dot 20", shown.get(20).info);
        assertEquals("dot 40", shown.get(40).info);
    }
}
