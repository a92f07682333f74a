package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN engine's status hub; the engine is not served here (see
 * OpenVPNService). The engine reports each state through updateStateString to every listener.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING,
        LEVEL_AUTH_FAILED,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static boolean isVPNActive() {
        // Only CONNECTED counts as active here; the engine also counts connecting levels, anything
        // but not connected or auth failed.
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static void updateStateString(String state, String logmessage, int localizedResId,
            ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, logmessage, localizedResId, level);
        }
    }

    /**
     * Drops every listener and the last state, for a host that starts the app again in the same
     * process.
     */
    public static void reset() {
        stateListeners.clear();
        lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    }
}
