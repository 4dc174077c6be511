/*
 * Drives a whole launch in Robolectric: opens Settings, starts an AUTO connect to the default
 * server, follows the started services to strongSwan's CharonVpnService and starts it, then opens
 * the log screen. Each screen's visible texts are printed and its window is drawn to a PNG under
 * target. Native graphics mode is needed so drawing produces real pixels.
 */
package com.free.allconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.logger.LogActivity;
import com.free.allconnect.service.AllConnectService;
import com.free.base.settings.SettingsActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.strongswan.android.logic.CharonVpnService;

/**
 * Starts the app in its host, Robolectric, and prints what each screen shows (README: "Start").
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Utils.getApp(), SettingsActivity.class)).setup().get();
        show("Settings screen", settings, "settings");

        // Picks the default server for the user's country and makes it current, which
        // getCurrentServer then returns.
        ServerManager.getInstance().connectDefaultServer();
        ServerBean server = ServerManager.getInstance().getCurrentServer();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_host", server.getHost());
        bundle.putString("bundle_pwd", "secret");
        bundle.putString("bundle_country_name", server.getCountryName());
        // Registers a real AllStateService for bindService before the connect service runs, so a
        // bind to it connects.
        TestState.bindStateService();
        AllConnectService.launchAction(bundle, "AUTO");
        // launchAction only records a start intent; Robolectric runs no service on its own, so the
        // test builds the service from that intent and delivers onStartCommand.
        Robolectric.buildService(AllConnectService.class, shadowOf(Utils.getApp()).getNextStartedService())
                .create().startCommand(0, 1);
        // Runs what the service posted to the main looper before the started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent backend = shadowOf(Utils.getApp()).getNextStartedService();
        // Skips other started services, oldest first, until the strongSwan one; if none is found
        // backend is null and the print below throws.
        while (backend != null && !backend.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
            backend = shadowOf(Utils.getApp()).getNextStartedService();
        }
        System.out.println("== First backend start: " + backend.getComponent().getClassName() + " " + backend.getExtras());
        // Creates and starts the backend with its own intent, as the system would.
        Robolectric.buildService(CharonVpnService.class, backend).create().startCommand(0, 1);

        Activity log = Robolectric.buildActivity(LogActivity.class,
                new Intent(Utils.getApp(), LogActivity.class)).setup().get();
        // Position 2 maps to the debug level, the one that shows every line.
        ((android.widget.SeekBar) log.findViewById(R.id.logLevelSlider)).setProgress(2);
        show("Log screen", log, "log");
    }

    /**
     * Settles the main looper first, so pending layout and updates appear in both the printout and
     * the picture.
     */
    private static void show(String title, Activity activity, String png) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + title);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Bitmap of the decor view's laid-out size; ARGB_8888 keeps full colour.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/" + png + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (drawn to target/" + png + ".png)");
    }

    /**
     * Depth-first over the view tree, printing only shown TextViews that have text, so hidden and
     * empty labels are left out.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
