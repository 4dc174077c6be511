/*
 * Plain class, not a screen, that decides whether the first-run guide may show, judged by the
 * app's own package timestamps.
 */
package com.free.base.guide;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.Utils;

public class GuideActivity {

    /**
     * True on a fresh install: the app was never updated since it was first installed.
     */
    public static boolean canShowGuide() {
        try {
            PackageInfo info = Utils.getApp().getPackageManager()
                    .getPackageInfo(Utils.getApp().getPackageName(), 0);
            // Equal times mean no update since install; any update makes lastUpdateTime later, and
            // the guide is skipped.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; false hides the guide.
            return false;
        }
    }
}
