/*
 * Drives DotTestActivity under Robolectric through its storage-permission dialog, the log chooser,
 * the replay of a dot log into three panels and the export of the dot tables. Each test gets a
 * freshly set-up activity and a TQL folder in external storage. Helpers answer the permission
 * request the way the framework does and feed chooser results back with receiveResult. waitFor
 * polls because replay and export finish on worker threads and post back to the main looper.
 */
package com.midera.smartpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.midera.room.database.OriginalDotDataNDK;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.SaveDotLogUtils;
import com.midera.util.Events;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DotTestJobsTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Frames of the three panels; an index here is the panel number used by text().
     */
    private static final int[] PANELS = {R.id.frame_view_1, R.id.frame_view_2, R.id.frame_view_3};
    // notes/stroke-example.txt: header, down, four moves, then three zero-force records
    private static final String LOG = "FE 01 60 00 00 64 00 00 03 20\r\n"
            + "FE 02 00 01 2C 01 10 00 00 00\r\n"
            + "FC 08 64 04 04 00 00 01 2C 02\r\n"
            + "FC 08 64 08 04 00 00 01 2C 03\r\n"
            + "FC 08 64 0C 04 00 00 01 2C 04\r\n"
            + "FC 08 64 10 04 00 00 01 2C 05\r\n"
            + "FC 08 64 14 04 00 00 00 00 06\r\n"
            + "FC 08 64 14 04 00 00 00 00 07\r\n"
            + "FC 08 64 14 04 00 00 00 00 08\r\n";
    /**
     * Kept so tearDown can end the activity's life.
     */
    private ActivityController<DotTestActivity> controller;
    private DotTestActivity activity;
    /**
     * The folder the log chooser opens in: one level up from it the list shows "TQL/".
     */
    private File tql;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(DotTestActivity.class).setup();
        activity = controller.get();
        tql = new File(Environment.getExternalStorageDirectory(), "TQL");
        tql.mkdirs();
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity, so the next test starts from a fresh one.
        controller.pause().stop().destroy();
    }

    private String text(int panel, int id) {
        // The panels share child ids, so the view is looked up inside the given panel's frame
        // only.
        return ((TextView) activity.findViewById(PANELS[panel]).findViewById(id)).getText().toString();
    }

    private File write(File folder, String name, String content) throws IOException {
        // Creates the folder first, so nested folders such as TQL/BtLog can be written in one
        // call.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** Lets the worker threads and the main looper (its clock included) run until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms real sleep for the worker threads plus 100 ms of looper
        // clock, so delayed posts also run; about 3 s real time in all.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Taps a button, answers the storage permission request the way the user did. */
    private void tapAndAnswer(int button, boolean grant) {
        activity.findViewById(button).performClick();
        // The click shows the explanation dialog first, before any system request.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("设备权限使用说明", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText());
        // Lets the dialog's posted step run, which starts the framework's permission request as an
        // activity for result.
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        if (grant) {
            // The grant must be in place before the result arrives, so the screen's own permission
            // check afterwards sees it.
            shadowOf(activity.getApplication()).grantPermissions(WRITE);
        }
        // The result carries the names and results arrays in the extras the framework's permission
        // request returns.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Runs whatever the screen posts in answer to the result.
        ShadowLooper.idleMainLooper();
    }

    private static String exported(File folder, String prefix) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".txt"));
        // Expects exactly one export file with the given prefix in the folder.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()));
    }

    /** With the permission held, taps "select" and hands the chooser's answer back: the given path. */
    private void choose(String path) {
        // Granting beforehand skips the dialog, so the click goes straight to the chooser.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        activity.findViewById(R.id.dot_test_sel_data).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser hands back a list of paths under the "paths" extra, and this mimics its
        // answer.
        ArrayList<String> paths = new ArrayList<>(List.of(path));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
    }

    @Test
    public void selectAsksPermissionThenReplaysTheChosenLogIntoTheThreePanels() throws Exception {
        write(tql, "stroke.txt", LOG);
        tapAndAnswer(R.id.dot_test_sel_data, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        LogChooserActivity screen = Robolectric.buildActivity(LogChooserActivity.class, chooser).setup().get();
        ListView list = screen.findViewById(R.id.lv_files);
        // The size is the file's byte count: 9 lines of 10 two-digit bytes with 9 spaces plus
        // CRLF, 31 bytes each, make 279.
        assertEquals("stroke.txt  279 B", list.getAdapter().getItem(0));
        // Picking the entry finishes the chooser with the file's path as its result.
        list.performItemClick(null, 0, 0);
        assertTrue(screen.isFinishing());
        // Forwards the chooser's result code and intent to DotTestActivity, as the system would on
        // return.
        shadowOf(activity).receiveResult(chooser, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // the raw panel counts the three zero-force records, the two filtered panels end at the up
        waitFor(() -> text(0, R.id.fragment_downDot_test).equals("总D点数：1 / 总数: 8")
                && text(1, R.id.fragment_downDot_test).equals("总D点数：1 / 总数: 6")
                && text(2, R.id.fragment_downDot_test).equals("总D点数：1 / 总数: 6"));
        // Counts after the 8 records following the header: the raw panel shows 1 down and 8 in all
        // (1 + 4 + 3), the filtered panels 6. The raw panel also reports no move gaps for this
        // stroke.
        assertEquals("M点不连续数：0 / 0.00%", text(0, R.id.fragment_MoveDot_test));
    }

    @Test
    public void permissionDeniedForGoodLeadsToTheSettingsPage() {
        // Denying the request makes the screen offer the settings page instead of the chooser.
        tapAndAnswer(R.id.dot_test_sel_data, false);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("存储权限已被拒绝，请到设置中打开存储权限", shadowOf(prompt).getMessage());
        // The positive button opens this app's details page in system settings, addressed by a
        // "package:" URI.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midera.smartpen", settings.getDataString());
    }

    @Test
    public void aFileThatIsNoDotLogIsRefused() throws Exception {
        // A .log file is turned down at once, so the toast is checked without waiting.
        choose(write(tql, "stroke.log", LOG).getPath());
        assertEquals("请选择正确的日志", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Thread.sleep(500); // the screen drops a tap that comes within 500 ms of the last
        // A .txt file whose only line is one move record is turned down only after it has been
        // read. The test therefore waits for the toast.
        choose(write(tql, "moves.txt", "FC 08 64 04 04 00 00 01 2C 02\r\n").getPath());
        waitFor(() -> "请选择正确的日志".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void exportAfterTheGrantWritesTheThreeTablesAndEmptiesThem() throws Exception {
        // Two raw dots with counters 1 and 3, so the move is one counter past a gap: 1 gap over 2
        // dots gives 50.00%.
        EventBus.getDefault().post(new Events.ReceiveDotNDK(new Dot(1, 0, 0, 100, 1, 0, 11, 20, 0, 0, 300, 0, Dot.DotType.PEN_DOWN)));
        EventBus.getDefault().post(new Events.ReceiveDotNDK(new Dot(3, 0, 0, 100, 1, 0, 13, 20, 0, 0, 300, 0, Dot.DotType.PEN_MOVE)));
        // Makes the panels take in the posted dots before the export is tapped.
        EventBus.getDefault().post(new Events.onReceiveMcuReply(1));
        ShadowLooper.idleMainLooper();
        // The export button goes through the same permission dialog as "select".
        tapAndAnswer(R.id.dot_test_del_fr_data, true);

        waitFor(() -> "导出成功".equals(ShadowToast.getTextOfLatestToast()));
        // With the grant the export writes its files and opens no chooser.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // the folder is fixed when the class loads, maybe in an earlier test's storage
        File folder = new File((String) ReflectionHelpers.getStaticField(SaveDotLogUtils.class, "path"));
        String ndk = exported(folder, "NDK_");
        assertTrue(ndk, ndk.startsWith("总点数 : 2 \n总D点数 : 1 \nUD点不连续 : 0 \nUD点不连续概率 : 0.00% \n"
                + "M点不连续 : 1 \nM点不连续概率 : 50.00% \n\r\n{Counter:1,"));
        assertTrue(ndk, ndk.contains("\r\n{Counter:3,") && ndk.endsWith("move不连续\r\n"));
        // Only raw dots were posted, so the Link and Pen exports start with a total of 0.
        assertEquals("总点数 : 0 ", exported(folder, "LinK_").split("\n")[0]);
        assertEquals("总点数 : 0 ", exported(folder, "Pen_").split("\n")[0]);
        // Room rejects queries on the main thread by default, so the count runs on another thread.
        // The table is expected to be empty after the export.
        assertEquals(0, (int) CompletableFuture.supplyAsync(
                () -> OriginalDotDataNDK.getInstance(activity).roomDotDao().getDots().size()).get());
    }

    @Test
    public void anExportThatCannotBeWrittenHidesTheLoadingAndSaysSo() throws Exception {
        Context context = BLEFileUtil.mContext;
        BLEFileUtil.mContext = null; // the SDK's log files cannot be written
        try {
            tapAndAnswer(R.id.dot_test_del_fr_data, true);
            waitFor(() -> "导出失败".equals(ShadowToast.getTextOfLatestToast()));
            // The loading dialog must be closed after a failed export.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restored in finally, as the field is static and later tests need the SDK's log
            // files.
            BLEFileUtil.mContext = context;
        }
    }

    @Test
    public void chooserListsFoldersFirstWithoutHiddenEntriesAndGoesInAndUp() throws Exception {
        write(tql, "b.txt", "FE");
        write(tql, ".hidden.txt", "FE");
        write(new File(tql, "com.pen"), "c.txt", "FE");
        write(new File(tql, "BtLog"), "x.txt", "FE 01");
        new File(tql, "a").mkdir();
        LogChooserActivity screen = Robolectric.buildActivity(LogChooserActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_files);

        // Folders come first with a trailing slash, then files with their byte count. "a/" before
        // "BtLog/" shows the names are compared without regard to case. The hidden file and the
        // "com." folder are not listed.
        assertEquals(List.of("a/", "BtLog/", "b.txt  2 B"), items(list));
        list.performItemClick(null, 1, 1);
        // Entering a folder shows its full path in the header.
        assertEquals(tql.getPath() + "/BtLog", ((TextView) screen.findViewById(R.id.tv_path)).getText().toString());
        assertEquals(List.of("x.txt  5 B"), items(list));
        // The left button goes one folder up, back to TQL.
        screen.findViewById(R.id.rl_left).performClick();
        assertEquals(List.of("a/", "BtLog/", "b.txt  2 B"), items(list));
        screen.findViewById(R.id.rl_left).performClick();
        assertTrue(items(list).contains("TQL/"));
        screen.findViewById(R.id.rl_left).performClick();
        // One level above TQL the next press closes the chooser, with a cancelled result and no
        // path.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /**
     * The adapter's items are the texts shown, such as "a/" or "b.txt  2 B".
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }
}
