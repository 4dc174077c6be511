/*
 * Checks SettingsActivity against the default SPUtils store. Its switches show the saved booleans
 * and write them back on each tap, its rows start their screens, and the consent row's visibility
 * follows the locale. tap() clicks the toolbar, the view carrying the checkIfShowDebugInfo
 * handler. Three taps open a debug dialog whose switches, button and text fields each write their
 * own keys; two taps open nothing. Each test opens a fresh activity and reads its results back
 * from SPUtils.
 */
package com.free.base.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.TestState;
import com.free.base.R;
import com.free.base.gdpr.PrivacyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() throws Exception {
        TestState.reset();
    }

    private static SPUtils sp() {
        // Every read and write in these tests goes through this one default instance.
        return SPUtils.getInstance();
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the view that carries android:onClick="checkIfShowDebugInfo". */
    private static void tap(SettingsActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            // No looper time passes between the taps.
            activity.findViewById(R.id.toolbar).performClick();
        }
    }

    private static Dialog openDebugDialog() {
        tap(open(), 3);
        // The dialog Robolectric recorded last, or null when none has been shown, which
        // twoTapsOpenNothing relies on.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void switchesAreRestoredAndSavedOnTapAndRowsOpenTheirScreens() {
        sp().put("key_connect_when_start", true);
        // Mixed true and false seeds show whether each switch reflects its own key rather than a
        // shared default.
        sp().put("key_show_notification", false);
        sp().put("key_connect_with_test", true);
        SettingsActivity activity = open();
        assertEquals("Connect when VPN starts",
                ((TextView) activity.findViewById(R.id.tvConnectWhenStart)).getText().toString());
        SwitchCompat connectWhenStart = activity.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat notification = activity.findViewById(R.id.switchNotification);
        assertTrue(connectWhenStart.isChecked());
        assertFalse(notification.isChecked());
        SwitchCompat connectWithTest = activity.findViewById(R.id.connect_with_test_btn);
        assertTrue(connectWithTest.isChecked());
        connectWithTest.performClick();
        // Each click toggles its switch and is expected to save the new value at once. Reading
        // with a default of true makes a missing key fail this check.
        assertFalse(sp().getBoolean("key_connect_with_test", true));
        notification.performClick();
        connectWhenStart.performClick();
        // The notification switch flips from false to true; the connect-when-start switch flips
        // from true to false.
        assertTrue(sp().getBoolean("key_show_notification"));
        assertFalse(sp().getBoolean("key_connect_when_start", true));
        // Expected hidden under the default qualifiers; consentRowShowsForAnEeaLocale covers the
        // visible case.
        assertEquals(View.GONE, activity.findViewById(R.id.consentLayout).getVisibility());

        activity.findViewById(R.id.tv_about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnChangeConsent).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The extra tells PrivacyActivity it was opened from settings.
        assertEquals("show_consent_when_load_from_settings", privacy.getStringExtra(PrivacyActivity.EXTRA_FROM));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home in the action bar is expected to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentRowShowsForAnEeaLocale() {
        // Under de-DE the country is DE, which is in the EEA list of the ConsentInformation stub.
        assertEquals(View.VISIBLE, open().findViewById(R.id.consentLayout).getVisibility());
    }

    @Test
    public void threeQuickTapsOpenTheDebugDialogWhoseControlsSaveTheirKeys() {
        sp().put("pref_last_ip_info_key_3", "{\"ip\":\"10.0.0.8\",\"country\":\"DE\"}");
        // The dialog is expected to show the IP info saved under this key in tvLogs.
        sp().put("pref_last_connect_success_mode_key_3", "TCP");
        Dialog dialog = openDebugDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.tvLogs)).getText().toString();
        assertTrue(text, text.contains("IpInfo = {\"ip\":\"10.0.0.8\""));

        // Switches and keys pair by index; checking each switch is expected to save true under its
        // key at once.
        int[] switches = {R.id.unblockSwitch, R.id.proxyAllowSwitch, R.id.enableLogWinSwitch, R.id.enableAdsDebugSwitch};
        String[] keys = {"key_unblock_ban", "key_proxy_allow", "key_enable_show_log_window", "key_enable_ads_debug_mode"};
        for (int i = 0; i < switches.length; i++) {
            ((Switch) dialog.findViewById(switches[i])).setChecked(true);
            assertTrue(keys[i], sp().getBoolean(keys[i]));
        }
        dialog.findViewById(R.id.btnClearLastConnectMode).performClick();
        // The clear button removes the key entirely rather than blanking it, so contains is false.
        assertFalse(sp().contains("pref_last_connect_success_mode_key_3"));
        ((EditText) dialog.findViewById(R.id.etUserCountry)).setText(" JP ");
        // The country is trimmed before it is saved: " JP " becomes JP.
        assertEquals("JP", sp().getString("key_user_country"));
        ((EditText) dialog.findViewById(R.id.etFixIP)).setText("127.0.0.5");
        ((Switch) dialog.findViewById(R.id.enableFixIP)).setChecked(true);
        // The address is typed before the switch is turned on, and turning the switch on saves
        // both the address and the enabled flag.
        assertEquals("127.0.0.5", sp().getString("key_fix_ip"));
        assertTrue(sp().getBoolean("key_enable_fix_ip"));
    }

    @Test
    public void twoTapsOpenNothing() {
        tap(open(), 2);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fixedIpNeedsACompleteSavedAddress() {
        Dialog dialog = openDebugDialog();
        EditText fixIp = dialog.findViewById(R.id.etFixIP);
        // The incomplete address 127.0 is rejected when the switch is turned on. The field shows
        // an error, key_fix_ip reads as empty and key_enable_fix_ip is never written.
        fixIp.setText("127.0");
        ((Switch) dialog.findViewById(R.id.enableFixIP)).setChecked(true);
        assertEquals("", sp().getString("key_fix_ip"));
        assertEquals("Please input ip", fixIp.getError().toString());
        assertFalse(sp().contains("key_enable_fix_ip"));
    }
}
