/*
 * Drives LogActivity under Robolectric and checks what its log view shows as lines reach
 * VpnStatus, the static log buffer. open() keeps the ActivityController in a field, so shownLog()
 * and the later lifecycle steps act on the same activity it built. Lines are fed in two ways:
 * straight through VpnStatus, or by starting AllConnectService the way the app does. The main
 * looper is idled before every read, so work posted to it reaches the view first.
 * TestState.reset() runs after every test because the buffer and service state are static and
 * would otherwise carry into the next test.
 */
package com.free.allconnect.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.free.allconnect.R;
import com.free.allconnect.TestState;
import com.free.allconnect.service.AllConnectService;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewOpenLogFragmentTest {

    /**
     * Null until open() runs; afterwards it is the same controller that shownLog and the pause,
     * stop, start and resume steps use.
     */
    private ActivityController<LogActivity> controller;

    @After
    public void tearDown() throws Exception {
        TestState.reset();
    }

    private LogActivity open() {
        controller = Robolectric.buildActivity(LogActivity.class).setup();
        // setup() takes the activity through create to resume, but anything posted to the main
        // looper runs only when the looper is idled, so idling here lets it finish before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private String shownLog() {
        // Idles before reading so lines delivered through the main looper since the last read are
        // already in the TextView.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.log_view)).getText().toString();
    }

    /** An OPEN start made through the connect service, as the app starts it. */
    private static void startOpenVpnThroughTheService() {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_host", "127.0.0.21");
        bundle.putString("bundle_country_name", "Germany");
        // launchAction only queues a start intent under Robolectric; nothing runs until the
        // service is built from that intent below.
        AllConnectService.launchAction(bundle, "OPEN");
        // Binds the state service before the connect service is built, the same order
        // AllConnectServiceTest.setUp follows.
        TestState.bindStateService();
        Intent intent = shadowOf(Utils.getApp()).getNextStartedService();
        Robolectric.buildService(AllConnectService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void showsTheHeaderAndTheLogBeforeAndAfterOpening() {
        VpnStatus.logInfo("logged before");
        LogActivity activity = open();
        startOpenVpnThroughTheService();

        // The header is expected to read country US followed by the modes IKEv2, UDP, TCP and
        // PROXY in that order, ending in a newline.
        assertEquals("country=US mode=[IKEv2, UDP, TCP, PROXY]\n",
                ((TextView) activity.findViewById(R.id.tvConnectMode)).getText().toString());
        String log = shownLog();
        // This line was logged before the activity opened, so it shows only if the view is filled
        // from the existing buffer and not just from new lines.
        assertTrue(log, log.contains("logged before"));
        assertTrue(log, log.contains("Starting OpenVPN VPN - Germany to 127.0.0.21 mode 0"));
    }

    @Test
    public void sliderFiltersByItsMappedLevelAndShowsEachLineOnce() {
        LogActivity activity = open();
        SeekBar slider = activity.findViewById(R.id.logLevelSlider);
        // Positions map to levels that are not their own numbers: position 2 is expected to let
        // debug lines through, while position 4 hides them.
        slider.setProgress(2);
        VpnStatus.logDebug("debug line");
        VpnStatus.logInfo("info line");
        assertTrue(shownLog().contains("debug line"));
        // Passing through 3 before 4 refilters twice; the check on info line below catches any
        // refilter that appends a second copy instead of replacing the text.
        slider.setProgress(3);
        slider.setProgress(4);
        String log = shownLog();
        assertFalse(log, log.contains("debug line"));
        // indexOf equals lastIndexOf only when info line appears exactly once.
        assertEquals(log, log.indexOf("info line"), log.lastIndexOf("info line"));
    }

    @Test
    public void lineLoggedWhileStoppedIsNotAdded() {
        open();
        // Pause comes before stop, as on a device, so the activity is fully stopped when the next
        // line is logged.
        controller.pause().stop();
        VpnStatus.logInfo("while stopped");
        controller.start().resume();
        VpnStatus.logInfo("after restart");
        String log = shownLog();
        // The stopped line is in the buffer but must not show after resume. So a restart does not
        // rebuild the view from the buffer; only lines logged while the activity is started are
        // appended.
        assertFalse(log.contains("while stopped"));
        assertTrue(log.contains("after restart"));
    }

    @Test
    public void clearAndShareTheLog() {
        VpnStatus.logInfo("old line");
        LogActivity activity = open();
        // The send item is expected to start a chooser that wraps a share intent holding the log.
        // Each line has a prefix before its message, which is why the check expects a space before
        // old line.
        shadowOf(activity).clickMenuItem(R.id.send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" old line\n"));

        shadowOf(activity).clickMenuItem(R.id.clearlog);
        String log = shownLog();
        // After clearing, the shared buffer holds exactly one entry, the Log cleared line, and the
        // view shows only that line.
        assertTrue(log, log.endsWith(" Log cleared\n"));
        assertFalse(log, log.contains("old line"));
        assertEquals(1, VpnStatus.getlogbuffer().length);
    }
}
