/*
 * A started service that records which VPN kind was requested and has the live MainActivity
 * prepare it. stopTunnel shuts that kind down and stops the service. The static instance points to
 * the service from onCreate to onDestroy.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.core.OpenVPNService;

import v2ray.ang.util.Utils;

import vpnbase.VpnBaseActivity;

/**
 * Started by MainActivity with extras action "start", type and which_vpn; it has the activity
 * start that kind of VPN and stops it again in stopTunnel.
 */
public class XD_TUNNEL extends Service {

    private static XD_TUNNEL instance;
    private String whichVpn;//"openvpn", "rayvpn" or "ray_vpn"

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainActivity activity = MainActivity.getInstance();
        // The request is ignored without an intent, the "start" action, a kind, or a live
        // MainActivity.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && intent.getStringExtra("which_vpn") != null && activity != null) {
            whichVpn = intent.getStringExtra("which_vpn");
            activity.prepareVpnOnUi(whichVpn);
        }
        return START_NOT_STICKY;
    }

    public void stopTunnel() {
        // Both ray spellings stop the ray service; any other recorded kind goes to the OpenVPN
        // management.
        if ("rayvpn".equals(whichVpn) || "ray_vpn".equals(whichVpn)) {
            Utils.INSTANCE.stopVService(this);
        } else if (whichVpn != null) {
            OpenVPNService service = VpnBaseActivity.vpnService;
            if (service != null && service.getManagement() != null) {
                service.getManagement().stopVPN(false);
            }
        }
        whichVpn = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cleared only if it is still this service, so a newer instance set in onCreate is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
