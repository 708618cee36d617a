/*
 * Runs RecognitionActivity against a local RecognitionServer whose URL is written to the app's
 * preferences before each start. start() hands the dots over through the static
 * RecognitionActivity.dotsList. answer() then polls the result text while the request completes on
 * other threads. The tests cover a two-stroke answer, a service error, an unreachable service and
 * a null dot list. tearDown destroys the activity if one was started and stops the server.
 */
package com.midera.smartpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.midera.stubs.recognition.RecognitionServer;
import com.midera.tqlpencomm.bean.Dot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecognitionActivityTest {
    private RecognitionServer server;
    private ActivityController<RecognitionActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new RecognitionServer();
        // Done before any start(), so the activity built later sends to this server.
        pointAt(server.url());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private static void pointAt(String url) {
        // commit writes synchronously, so the URL is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("recognition", Context.MODE_PRIVATE)
                .edit().putString("url", url).commit();
    }

    private RecognitionActivity start(List<Dot> dots) {
        // The dots travel through a static field, so each start replaces what an earlier test left
        // there.
        RecognitionActivity.dotsList = dots;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecognitionActivity.class);
        controller = Robolectric.buildActivity(RecognitionActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main looper until the answer is on screen (the request runs on OkHttp's threads). */
    private static String answer(RecognitionActivity activity) throws InterruptedException {
        TextView view = activity.findViewById(R.id.tv_recognition);
        // Up to 300 rounds of 50 ms, about 15 s, ending as soon as the text is non-empty; idling
        // runs whatever the request's callback posted to the main thread.
        for (int i = 0; i < 300 && view.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }

    private static Dot dot(int x, int fx, int y, int fy, Dot.DotType type) {
        return new Dot(0, 0, 0, 100, 1, 0, x, y, fx, fy, 300, 0, type);
    }

    private static List<Dot> twoStrokes() {
        List<Dot> dots = new ArrayList<>();
        // x and fx combine in the expected answer as 10 + 50/100 = 10.50; likewise 31 and 25 give
        // 31.25, and 41 and 75 give 41.75.
        dots.add(dot(10, 50, 20, 0, Dot.DotType.PEN_DOWN));
        dots.add(dot(11, 0, 21, 0, Dot.DotType.PEN_MOVE));
        dots.add(dot(12, 0, 22, 0, Dot.DotType.PEN_UP));
        dots.add(dot(30, 0, 40, 0, Dot.DotType.PEN_DOWN));
        dots.add(dot(31, 25, 41, 75, Dot.DotType.PEN_UP));
        return dots;
    }

    @Test
    public void twoStrokesShowLoadingThenServiceText() throws Exception {
        RecognitionActivity activity = start(twoStrokes());
        // The answer may already have closed the dialog: look it up among the dialogs shown.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(loading));
        assertEquals("识别中…", shadowOf(loading).getMessage().toString());
        // Strokes of 3 and 2 points give 5 points, and the ranges run from the smallest to the
        // largest coordinates.
        assertEquals("2 strokes, 5 points, x 10.50-31.25, y 20.00-41.75", answer(activity));
        // The loading dialog is gone once the answer is shown.
        assertFalse(loading.isShowing());
    }

    @Test
    public void serviceErrorShowsItsMessage() throws Exception {
        // A stroke still open (no PEN_UP) is not sent, so penData holds no stroke and the service refuses.
        List<Dot> dots = new ArrayList<>();
        dots.add(dot(10, 0, 20, 0, Dot.DotType.PEN_DOWN));
        dots.add(dot(11, 0, 21, 0, Dot.DotType.PEN_MOVE));
        assertEquals("penData holds no stroke", answer(start(dots)));
    }

    @Test
    public void unreachableServiceShowsFailure() throws Exception {
        int port;
        // Binds an ephemeral loopback port and closes it, so nothing listens there and connecting
        // fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port + "/script");
        String text = answer(start(twoStrokes()));
        assertTrue(text, text.startsWith("Failure java.net.ConnectException"));
    }

    @Test
    public void nullDotsListToastsAndSendsNothing() {
        start(null);
        // With no dots, the activity shows a toast and no loading dialog.
        assertEquals("没有可识别的数据", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
