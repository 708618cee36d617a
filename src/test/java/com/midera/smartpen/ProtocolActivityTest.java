/*
 * Starts ProtocolActivity with an integer type extra and checks the page it loads, its texts, and
 * that its read and back controls finish it. Type 1 gives the agreement page and type 2 the
 * privacy page. start() builds, sets up and returns the activity.
 */
package com.midera.smartpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolActivityTest {

    private ProtocolActivity start(int type) {
        // The activity picks its page and texts from the "type" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
    }

    private static String text(ProtocolActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void agreementLoadsItsPageAndReadTapTellsListenerAndFinishes() {
        ProtocolActivity activity = start(1);
        assertEquals("https://docs.smartpen.example/doc/ServiceAgreement/SmartPen.html",
                shadowOf((WebView) activity.findViewById(R.id.wv_protocol)).getLastLoadedUrl());
        assertEquals("用户协议", text(activity, R.id.tv_title));
        assertEquals("我已阅读用户协议", text(activity, R.id.tv_agree));
        List<Boolean> results = new ArrayList<>();
        // Collects each value the activity passes to its listener.
        activity.setPopListener(results::add);
        activity.findViewById(R.id.tv_agree).performClick();
        // A read tap reports true exactly once and then finishes the activity.
        assertEquals(List.of(true), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLoadsItsPageAndReadTapFinishesWithoutListener() {
        ProtocolActivity activity = start(2);
        assertEquals("https://docs.smartpen.example/doc/PrivacyPolicy/SmartPen.html",
                shadowOf((WebView) activity.findViewById(R.id.wv_protocol)).getLastLoadedUrl());
        assertEquals("隐私协议", text(activity, R.id.tv_title));
        assertEquals("我已阅读隐私协议", text(activity, R.id.tv_agree));
        // No listener is set here, and the tap still finishes the activity.
        activity.findViewById(R.id.tv_agree).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backControlFinishes() {
        ProtocolActivity activity = start(1);
        assertFalse(activity.isFinishing());
        // rl_left is the screen's back control.
        activity.findViewById(R.id.rl_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
