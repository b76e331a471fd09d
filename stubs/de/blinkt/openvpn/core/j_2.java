// Stand-in for the OpenVPN engine (not rebuilt here): hands a profile to OpenVPNService and starts it.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class j_2 {
    // guarded by j_2.class; OpenVPNService takes the pending start
    static boolean pending;
    static VpnProfile profile;

    public static void f(VpnProfile p, Context context) {
        synchronized (j_2.class) {
            profile = p;
            pending = true;
        }
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
