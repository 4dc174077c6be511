// Stand-in for the OpenVPN library's log: a buffer of LogItems that tells its listeners of each new one.
// Info is level 2, debug is level 4.
package de.blinkt.openvpn.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps log items in memory and passes each one to its listeners; this buffer grows without limit,
 * while the OpenVPN library's drops its oldest entries.
 */
public class VpnStatus {

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final List<LogItem> logbuffer = new ArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();

    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
    }

    public static void logInfo(int resId) {
        newLogItem(new LogItem(2, null, resId));
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(2, message, 0));
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(4, message, 0));
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    private static void newLogItem(LogItem item) {
        synchronized (VpnStatus.class) {
            logbuffer.add(item);
        }
        for (LogListener listener : logListeners) {
            listener.newLog(item);
        }
    }
}
