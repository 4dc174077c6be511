// Stand-in for the OpenVPN library's launcher: logs the start and starts OpenVPNService with the profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.logInfo("Starting OpenVPN " + profile.name + " to " + profile.host + " mode " + profile.mode);
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra("host", profile.host);
        intent.putExtra("name", profile.name);
        intent.putExtra("mode", profile.mode);
        context.startService(intent);
    }
}
