/*
 * Binds the OpenVPN service when created, publishes it in a static field, and maps each engine
 * state change to one callback of the VpnStateListener a subclass sets. Engine callbacks go
 * through runOnUiThread, so the listener always runs on the UI thread. loadConfig builds the
 * profile that getProfile returns. onDestroy removes the engine listener before unbinding, so no
 * state arrives after the activity ends.
 */
package vpnbase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Binds the OpenVPN service, holds the profile to start and hands state changes of the engine to
 * a VpnStateListener on the UI thread.
 */
public class VpnBaseActivity extends AppCompatActivity {

    /**
     * Static so XD_TUNNEL can reach the engine; null before the connection and after the service
     * disconnects.
     */
    public static OpenVPNService vpnService;

    private VpnProfile profile;
    private VpnStateListener stateListener;
    /**
     * Holds bindService's result so unbinding happens only after a successful bind.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Other binder types leave vpnService as it was.
            if (binder instanceof OpenVPNService.LocalBinder) {
                vpnService = ((OpenVPNService.LocalBinder) binder).getService();
                // The engine gets this package's launch intent as its main intent.
                vpnService.setMainIntent(getMainIntent());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    private final VpnStatus.StateListener engineListener = (state, logmessage, localizedResId, level) -> runOnUiThread(() -> onStateChanged(state, level));

    public interface VpnStateListener {
        void onAuthFailed();

        void onConnectClose();

        void onUnknown();

        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onReconnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed; the engine listener is added at once,
        // before the binding completes.
        bound = bindService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), connection, BIND_AUTO_CREATE);
        VpnStatus.addStateListener(engineListener);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(engineListener);
        unbindVpnService();
        super.onDestroy();
    }

    private void onStateChanged(String state, VpnStatus.ConnectionStatus level) {
        // States that arrive with no listener set are dropped.
        VpnStateListener listener = stateListener;
        if (listener == null) {
            return;
        }
        switch (level) {
            case LEVEL_CONNECTED:
                listener.onConnected();
                break;
            case LEVEL_START:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                // The three start levels share one path; only the state "RECONNECTING" picks
                // onReconnecting.
                if ("RECONNECTING".equals(state)) {
                    listener.onReconnecting();
                } else {
                    listener.onConnecting();
                }
                break;
            case LEVEL_NOTCONNECTED:
                listener.onDisconnected();
                break;
            case LEVEL_AUTH_FAILED:
                listener.onAuthFailed();
                break;
            // Lost network and a paused VPN both end in onConnectClose.
            case LEVEL_NONETWORK:
            case LEVEL_VPNPAUSED:
                listener.onConnectClose();
                break;
            case UNKNOWN_LEVEL:
                listener.onUnknown();
                break;
            default://LEVEL_WAITING_FOR_USER_INPUT
                break;
        }
    }

    public void setVpnStateListener(VpnStateListener listener) {
        stateListener = listener;
    }

    /**
     * Safe to call more than once; the service keeps running while a VPN is up.
     */
    public void unbindVpnService() {
        if (bound) {
            // Cleared before unbinding so a second call does nothing; an IllegalArgumentException
            // from unbindService is swallowed.
            bound = false;
            try {
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public void loadConfig(String text) {
        // Each call replaces the profile with one built from decryptConfig's result.
        profile = new VpnProfile(decryptConfig(text));
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public String decryptConfig(String data) {
        return data;
    }

    public Intent getMainIntent() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }
}
