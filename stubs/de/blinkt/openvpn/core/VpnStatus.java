// Stand-in for the OpenVPN engine (not rebuilt here): the connection state and its listeners.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String state = "NOPROCESS";
    private static String message = "";
    private static int resId;
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    // OpenVPNService reports under this class's lock too, so no report follows a stop.
    public static synchronized void addStateListener(StateListener listener) {
        if (listeners.addIfAbsent(listener)) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String newState, String msg, int newResId, ConnectionStatus newLevel) {
        state = newState;
        message = msg;
        resId = newResId;
        level = newLevel;
        for (StateListener listener : listeners) {
            listener.updateState(newState, msg, newResId, newLevel);
        }
    }

    /**
     * Writes only to the Android log in this stub, unlike the OpenVPN library, which adds an error
     * entry to its own log buffer for its log listeners.
     */
    public static void logError(int resId) {
        Log.e("OpenVPN", "error, resource id " + resId);
    }

    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isConnecting() {
        ConnectionStatus l = level;
        return l == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || l == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static boolean isStarting() {
        return level == ConnectionStatus.LEVEL_START;
    }

    public static boolean isConnectedOrConnecting() {
        return isConnected() || isConnecting() || isStarting();
    }

    public static boolean isVPNActive() {
        ConnectionStatus l = level;
        return l != ConnectionStatus.LEVEL_NOTCONNECTED && l != ConnectionStatus.LEVEL_AUTH_FAILED
                && l != ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT && l != ConnectionStatus.UNKNOWN_LEVEL;
    }
}
