package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's profile store (see OpenVPNService): the profiles handed to
 * the engine, by uuid, and the one that is connected.
 */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();
    private static volatile VpnProfile connectedProfile;

    public static void addProfile(VpnProfile profile) {
        profiles.put(profile.uuid, profile);
    }

    static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
