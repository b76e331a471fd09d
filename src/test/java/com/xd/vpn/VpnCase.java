package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.split.vpn.free.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.ServerSocket;

/** Helpers of the connect and session tests. */
abstract class VpnCase extends AppTestBase {
    /** Points every server's VPN remote (not its ping) at a closed local port; returns the port. */
    int deadRemote() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JSONArray list = host.server.data.getJSONArray("server_list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            for (String k : new String[]{"config", "ray_config"}) o.put(k, o.getString(k).replace("{port}", "" + port));
        }
        return port;
    }

    void tapConnect() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.tap("Connection_VPN_Manager");
    }

    String status() {
        return mainText(R.id.TXT_ping_details);
    }

    /** A text of the main screen, also while a dialog is on top. */
    String mainText(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
