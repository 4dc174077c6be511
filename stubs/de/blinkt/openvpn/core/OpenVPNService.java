// Stand-in for the OpenVPN VPN backend (a device, not rebuilt): a plain service that takes its start
// and stop intents and logs them. Its state reaches the app only through AllStateService.setState.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only logs; the real OpenVPNService runs an OpenVPN tunnel.
        VpnStatus.logDebug("OpenVPNService " + (intent == null || intent.getExtras() == null ? "stop" : "start"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
