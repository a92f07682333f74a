package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Stand-in for the OpenVPN engine's profile; the engine is not served here (see
 * core.OpenVPNService). Holds the server and port that core.ConfigParser read from a config.
 */
public class VpnProfile {
    public final String uuid = UUID.randomUUID().toString();
    public final String serverName;
    public final String serverPort;

    public VpnProfile(String serverName, String serverPort) {
        this.serverName = serverName;
        this.serverPort = serverPort;
    }
}
