/*
 * Returns the ANDROID_ID secure setting; the tests set it to place this device inside or outside
 * the tester list.
 */
package com.free.allconnect.util;

import android.provider.Settings;

import com.blankj.utilcode.util.Utils;

public class DeviceUtils {

    public static String getDeviceId() {
        return Settings.Secure.getString(Utils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
