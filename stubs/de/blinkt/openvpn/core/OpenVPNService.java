// Stand-in for the OpenVPN engine (not rebuilt here): the service starts the profile j_2 hands it, reports its state
// through k_2 and posts notifications.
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

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private static final String CHANNEL = "openvpn_status";
    static VpnConnection current; // guarded by k_2.class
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
        synchronized (j_2.class) {
            if (!j_2.pending) {
                return START_NOT_STICKY;
            }
            j_2.pending = false;
            profile = j_2.profile;
            j_2.profile = null;
        }
        synchronized (k_2.class) {
            if (current != null) {
                current.cancel();
                current = null;
            }
            if (profile == null) {
                k_2.H("NOPROCESS", "", 0, k_2.c_2.LEVEL_NOTCONNECTED);
            } else {
                started = true;
                k_2.H("START", "", 0, k_2.c_2.LEVEL_START);
                k_2.H("CONNECTING", "", 0, k_2.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                current = new VpnConnection(profile);
                current.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnConnection connection = r();
        if (started && connection != null) {
            connection.b(false);
        }
        super.onDestroy();
    }

    public VpnConnection r() {
        synchronized (k_2.class) {
            return current;
        }
    }

    public void setMainIntent(Intent intent) {
        mainIntent = intent;
    }

    public void D(String title, String body, Context context) {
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
