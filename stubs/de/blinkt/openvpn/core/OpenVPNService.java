package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's service. The engine is not served here and its tunnel is a
 * device, so this plain stand-in opens no tunnel: a start that carries a known profile connects
 * it at once, reporting CONNECTED, and holds a management until that stops the VPN.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    private final IBinder binder = new LocalBinder();
    private volatile OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            management = new OpenVPNManagement() {
                @Override
                public boolean stopVPN(boolean replaceConnection) {
                    management = null;
                    // Stopping here reports NOPROCESS at once and always returns true, whereas the
                    // engine reports NOPROCESS only once its process ends.
                    VpnStatus.updateStateString("NOPROCESS", "", 0,
                            VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                    return true;
                }
            };
            ProfileManager.setConnectedVpnProfile(profile);
            VpnStatus.updateStateString("CONNECTED", profile.serverName, 0,
                    VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    /**
     * Null while no VPN runs.
     */
    public OpenVPNManagement getManagement() {
        return management;
    }
}
