/*
 * Checks GpRateToast.openRatePage and the hint toast it shows. The page is opened through a chain:
 * first an intent aimed at the com.android.vending package with a market URI, then a plain market
 * intent, then the web page. Without checkActivities every start succeeds, so only the first step
 * is taken, and the hint appears after 1200 ms of looper time. With checkActivities on, a start
 * succeeds only if an installed activity resolves it, and installViewerOf supplies such activities
 * to drive the fallbacks. The last test runs the hint's animation to its end.
 */
package com.free.base.rate.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.blankj.utilcode.util.Utils;
import com.free.allconnect.TestState;
import com.free.base.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpRateToastTest {

    @After
    public void tearDown() throws Exception {
        TestState.reset();
    }

    /** Lets an installed app handle VIEW intents of the scheme. */
    private static void installViewerOf(String scheme) {
        // The package and class names are arbitrary; only the filter's action, category and scheme
        // decide what resolves.
        ComponentName viewer = new ComponentName("org.example." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry CATEGORY_DEFAULT and match only filters that
        // declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(Utils.getApp().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(Utils.getApp().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void opensThePlayStoreThenShowsTheHint() {
        GpRateToast.openRatePage(Utils.getApp(), "com.free.allconnect");
        Intent store = shadowOf(Utils.getApp()).getNextStartedActivity();
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertEquals("market://details?id=com.free.allconnect", store.getDataString());
        // No toast yet: the hint comes only after a delay once the store opens.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(ShadowToast.getLatestToast() instanceof GpRateToast);
    }

    @Test
    public void fallsBackToTheMarketThenToTheWebPage() {
        // From here an unresolved start fails. With only an https viewer, both market intents fail
        // and the web URL is opened.
        shadowOf(Utils.getApp()).checkActivities(true);
        installViewerOf("https");
        GpRateToast.openRatePage(Utils.getApp(), "com.free.allconnect");
        assertEquals("https://play.google.com/store/apps/details?id=com.free.allconnect",
                shadowOf(Utils.getApp()).getNextStartedActivity().getDataString());

        installViewerOf("market");
        GpRateToast.openRatePage(Utils.getApp(), "com.free.allconnect");
        Intent market = shadowOf(Utils.getApp()).getNextStartedActivity();
        // A null component means the plain market intent, which is tried after the store-package
        // intent fails.
        assertNull(market.getComponent());
        assertEquals("market://details?id=com.free.allconnect", market.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The hint follows only the store-package path; after a fallback no toast appears, even
        // after the same delay.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void hintRisesByHalfTheDisplayHeight() {
        GpRateToast toast = new GpRateToast(Utils.getApp());
        toast.show();
        View layout = toast.getView().findViewById(R.id.rate_translation_layout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        // After 3000 ms the layout is expected to have risen by half the display height, using
        // integer division, and to have faded to alpha 0 within 0.01.
        assertEquals(-(wm.getDefaultDisplay().getHeight() / 2), layout.getTranslationY(), 0f);
        assertEquals(0f, layout.getAlpha(), 0.01f);
    }
}
