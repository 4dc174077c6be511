/*
 * Test helpers that reach static state by reflection. reset runs after each test, while
 * restartServerManager alone mimics an app restart and keeps the preferences. bindStateService and
 * packageInfo set up what the app reads from the system.
 */
package com.free.allconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.free.ads.AdsManager;
import com.free.allconnect.service.AllStateService;

import java.lang.reflect.Field;
import java.util.Map;

import de.blinkt.openvpn.core.VpnStatus;

import org.robolectric.Robolectric;

/**
 * Drops the process-wide state that outlives a Robolectric test, so each test starts as a new
 * install: SPUtils' cached preferences, the ServerManager singleton, the VPN log and the ads config.
 */
public final class TestState {

    /**
     * Clears SPUtils' static instance cache first, so the next getInstance opens the preferences
     * afresh instead of returning a stale cached instance.
     */
    public static void reset() throws Exception {
        ((Map<?, ?>) field(SPUtils.class, "SP_UTILS_MAP").get(null)).clear();
        restartServerManager();
        VpnStatus.clearLog();
        AdsManager.getInstance().setContentAdsConfig(null);
    }

    /** A new ServerManager on the same preferences, as after an app restart. */
    public static void restartServerManager() throws Exception {
        // Nulls the private singleton field, so the next getInstance builds a new instance from
        // the stored preferences.
        field(ServerManager.class, "sInstance").set(null, null);
    }

    /** A real AllStateService, handed to whoever binds it. */
    public static AllStateService bindStateService() {
        AllStateService service = Robolectric.buildService(AllStateService.class).create().get();
        // Robolectric then answers a bindService to AllStateService with this service's binder.
        shadowOf(Utils.getApp()).setComponentNameAndServiceForBindService(
                new ComponentName(Utils.getApp(), AllStateService.class), service.onBind(null));
        return service;
    }

    public static PackageInfo packageInfo() {
        // The internal mutable copy, so changes to it are seen by later getPackageInfo calls.
        return shadowOf(Utils.getApp().getPackageManager()).getInternalMutablePackageInfo(Utils.getApp().getPackageName());
    }

    /** Debug builds count as KitKat. */
    public static void makeDebuggable() {
        // Sets the debuggable flag on the app's own package info.
        packageInfo().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because these fields are private.
        field.setAccessible(true);
        return field;
    }
}
