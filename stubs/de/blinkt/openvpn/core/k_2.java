// Stand-in for the OpenVPN engine (not rebuilt here): the connection state and its listeners.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class k_2 {
    public enum c_2 {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, c_2 level);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static String state = "NOPROCESS";
    private static String message = "";
    private static int resId;
    private static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;

    // OpenVPNService reports under this class's lock too, so no report follows a stop.
    public static synchronized void addStateListener(StateListener listener) {
        if (listeners.addIfAbsent(listener)) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void H(String newState, String msg, int newResId, c_2 newLevel) {
        state = newState;
        message = msg;
        resId = newResId;
        level = newLevel;
        for (StateListener listener : listeners) {
            listener.updateState(newState, msg, newResId, newLevel);
        }
    }

    public static void n(int resId) {
        Log.e("OpenVPN", "error, resource id " + resId);
    }

    public static boolean i() {
        return level == c_2.LEVEL_CONNECTED;
    }

    public static boolean h() {
        c_2 l = level;
        return l == c_2.LEVEL_CONNECTING_SERVER_REPLIED || l == c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    public static boolean k() {
        return level == c_2.LEVEL_START;
    }

    public static boolean j() {
        return i() || h() || k();
    }

    public static boolean l() {
        c_2 l = level;
        return l != c_2.LEVEL_NOTCONNECTED && l != c_2.LEVEL_AUTH_FAILED && l != c_2.LEVEL_WAITING_FOR_USER_INPUT
                && l != c_2.UNKNOWN_LEVEL;
    }
}
