// Stand-in for the OpenVPN engine (not rebuilt here): hands a profile to OpenVPNService and starts it.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    // guarded by VPNLaunchHelper.class; OpenVPNService takes the pending start
    static boolean pending;
    static VpnProfile profile;

    public static void startOpenVpn(VpnProfile p, Context context) {
        synchronized (VPNLaunchHelper.class) {
            profile = p;
            pending = true;
        }
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
