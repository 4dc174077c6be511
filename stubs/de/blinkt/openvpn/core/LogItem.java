// Stand-in for the OpenVPN library's log entry: a text or a string resource, its level and time.
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {

    private final int level;
    private final String message;
    private final int resId;
    private final long logtime = System.currentTimeMillis();

    LogItem(int level, String message, int resId) {
        this.level = level;
        this.message = message;
        this.resId = resId;
    }

    public long getLogtime() {
        return logtime;
    }

    public int getVerbosityLevel() {
        return level;
    }

    public String getString(Context context) {
        return message != null ? message : context.getString(resId);
    }
}
