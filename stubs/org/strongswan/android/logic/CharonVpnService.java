// Stand-in for the IKEv2 (strongSwan) VPN backend (a device, not rebuilt): a plain service that takes its start
// and stop intents and logs them. Its state reaches the app only through AllStateService.setState.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * Only logs each intent, unlike strongSwan's VpnService, which sets up the IKEv2 tunnel.
 */
public class CharonVpnService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.logDebug("CharonVpnService " + (intent == null || intent.getExtras() == null ? "stop" : "start"));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
