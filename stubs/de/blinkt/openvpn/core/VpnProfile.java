// Stand-in for the OpenVPN library's profile: the server, its name and the connect type.
package de.blinkt.openvpn.core;

/**
 * Only three fields, unlike the OpenVPN library's much larger profile.
 */
public class VpnProfile {

    final String host;
    final String name;
    /** 0 OPEN, 1 UDP, 2 TCP. */
    final int mode;

    VpnProfile(String host, String name, int mode) {
        this.host = host;
        this.name = name;
        this.mode = mode;
    }
}
