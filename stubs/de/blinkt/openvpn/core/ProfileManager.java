// Stand-in for the OpenVPN library's profile store: builds a profile from a connect bundle.
package de.blinkt.openvpn.core;

import android.os.Bundle;
import android.text.TextUtils;

public class ProfileManager {

    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Null when the bundle names no host.
     */
    public VpnProfile createVpnProfile(Bundle bundle, int mode) {
        String host = bundle.getString("bundle_host");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return new VpnProfile(host, "VPN - " + bundle.getString("bundle_country_name"), mode);
    }
}
