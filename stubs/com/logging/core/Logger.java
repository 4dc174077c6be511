// Stand-in for the logging library the app uses: formats the message and writes it to android.util.Log.
package com.logging.core;

import android.util.Log;

public final class Logger {

    private static final String TAG = "VPN";

    public static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
