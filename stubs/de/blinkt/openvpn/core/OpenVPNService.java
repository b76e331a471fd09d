// Stand-in for the OpenVPN engine (not rebuilt here): the service starts the profile that VPNLaunchHelper hands it,
// reports its state through VpnStatus and posts notifications.
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Extends plain Service rather than VpnService, as the real OpenVPN service does, so no tunnel
 * interface is ever set up. A connected state here only means a TCP connection to the profile's
 * remote succeeded.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private static final String CHANNEL = "openvpn_status";
    static VpnConnection current; // guarded by VpnStatus.class
    private static volatile Intent mainIntent;
    private boolean started;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return intent != null && START_SERVICE.equals(intent.getAction()) ? new LocalBinder() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile;
        synchronized (VPNLaunchHelper.class) {
            if (!VPNLaunchHelper.pending) {
                return START_NOT_STICKY;
            }
            VPNLaunchHelper.pending = false;
            profile = VPNLaunchHelper.profile;
            VPNLaunchHelper.profile = null;
        }
        synchronized (VpnStatus.class) {
            if (current != null) {
                current.cancel();
                current = null;
            }
            if (profile == null) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                started = true;
                VpnStatus.updateStateString("START", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
                VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                current = new VpnConnection(profile);
                current.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnConnection connection = getManagement();
        if (started && connection != null) {
            connection.stopVPN(false);
        }
        super.onDestroy();
    }

    public VpnConnection getManagement() {
        synchronized (VpnStatus.class) {
            return current;
        }
    }

    public void setMainIntent(Intent intent) {
        mainIntent = intent;
    }

    public void showNotification(String title, String body, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "VPN status", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning).setContentTitle(title).setContentText(body).setAutoCancel(true);
        Intent intent = mainIntent != null ? mainIntent : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(1, builder.build());
    }
}
