/*
 * Starts the IP info request, which completes later on its own, then reports the install version
 * without waiting for it.
 */
package com.free.allconnect.util;

import android.content.Context;

import com.free.allconnect.ServerManager;

/**
 * The start work of an enabled app: refresh the IP info and report the install version.
 */
public class AppEnabledHandler {

    public static void handle(Context context) {
        ServerManager.getInstance().loadIpInfo();
        ServerManager.getInstance().reportInsVersion();
    }
}
