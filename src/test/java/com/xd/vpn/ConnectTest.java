/*
 * Robolectric tests of the connect flow, built on VpnCase. Each sets host.server data or flags,
 * launches to the main screen and drives Connection_VPN_Manager. They check the ping steps shown,
 * which service carries the chosen protocol, cancelling and timing out, failures reported to the
 * server, and the restart when no server is found.
 */
package com.xd.vpn;

import static org.junit.Assert.*;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.split.vpn.free.R;

import org.json.JSONArray;
import org.junit.Test;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectTest extends VpnCase {

    @Test
    public void connectAsksForNotificationsThenFindsPingsAndConnects() {
        launchToMain();
        // Without notification permission the first tap shows bt_continue; after granting, the
        // status stays disconnected until the next tap.
        host.tap("Connection_VPN_Manager");
        assertTrue(visible(R.id.bt_continue));
        host.tap("bt_continue");
        host.answerPermission(true);
        assertEquals("disconnected", status());
        List<String> seen = new ArrayList<>();
        ((TextView) app.findViewById(R.id.TXT_ping_details)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { seen.add(s.toString()); }
        });
        host.tap("Connection_VPN_Manager");
        assertTrue(host.waitFor(() -> host.find("Checking connection") != null, 20000));
        String steps = String.join("|", seen);
        // Joined by |, the texts must hold "finding server", then the count 1 / 10, then a text
        // containing "connected".
        assertTrue(steps, steps.matches(".*finding server\\|.*finding server \\( 1 / 10 \\)\\|.*connected.*"));
        assertTrue(host.waitFor(() -> host.find("Checking connection") == null && app.findViewById(R.id.xd_toast).isShown(), 20000));
        assertEquals("CONNECTED", mainText(R.id.TXT_title));
    }

    @Test
    public void rayConnectRunsTheRayServiceThroughTheTunnel() {
        prefs().edit().putString("VpnType", "xd_ray").commit();
        launchToMain();
        XD_TUNNEL before = XD_TUNNEL.getInstance();
        connect();
        assertEquals(true, app.mainViewModel.isRunning().getValue());
        // A new XD_TUNNEL instance shows the ray start went through the tunnel service.
        assertNotSame(before, XD_TUNNEL.getInstance());
    }

    @Test
    public void disabledProtocolStartsTheEngineWithoutTheTunnel() throws Exception {
        // The tunnel is disabled but is still the default protocol, so the type is stored while
        // its radio button is hidden.
        host.server.data.put("global_enable_xd_tunnel", false).put("default_protocol", "xd_tunnel");
        launchToMain();
        assertEquals("xd_tunnel", prefs().getString("VpnType", ""));
        assertFalse(visible(R.id.XD_TUNNEL_RadioBtn));
        XD_TUNNEL before = XD_TUNNEL.getInstance();
        connect();
        // The same instance means no tunnel service was started.
        assertSame(before, XD_TUNNEL.getInstance());
    }

    @Test
    public void tapWhileConnectingCancels() throws Exception {
        deadRemote();
        launchToMain();
        tapConnect();
        View b = app.findViewById(R.id.Connection_VPN_Manager);
        assertTrue(host.waitFor(() -> app.isVpnConnecting() && b.getAlpha() == 1f, 10000));
        assertEquals("connecting", app.vpnState);
        host.tap("Connection_VPN_Manager");
        assertEquals("disconnected", status());
        assertFalse(app.isVpnConnecting());
        // 2900 ms after the cancel the button is still disabled, and it returns within the next
        // 300 ms.
        host.run(2900);
        assertFalse(b.isEnabled());
        assertTrue(host.waitFor(() -> b.isEnabled() && b.getAlpha() == 1f, 300));
    }

    @Test
    public void connectTimeoutStopsWarnsAndReportsTheServer() throws Exception {
        deadRemote();
        launchToMain();
        // Cleared so the wait below sees the new attempt's start time.
        MainActivity.connectingStartTime = null;
        tapConnect();
        assertTrue(host.waitFor(() -> MainActivity.connectingStartTime != null, 10000));
        // Moving the start 20 s into the past makes the attempt overdue.
        MainActivity.connectingStartTime = new Date(System.currentTimeMillis() - 20000);
        assertTrue(host.waitFor(() -> !host.server.errIps.isEmpty(), 10000));
        assertWarned();
    }

    @Test
    public void failedCheckAfterConnectStopsWarnsAndReports() {
        host.server.checkFails = true;
        launchToMain();
        connect();
        assertTrue(host.waitFor(() -> !host.server.errIps.isEmpty(), 10000));
        assertNull(host.topDialog());
        assertWarned();
    }

    /** Thrown where restartApp would end the process. */
    static class Exit extends Error {
    }

    @Test
    public void noServerWithTheProtocolGivesUpAfterTenDrawsAndRestarts() throws Exception {
        JSONArray list = host.server.data.getJSONArray("server_list");
        // Every server offers only xd_sh, so the tunnel protocol chosen below finds none.
        for (int i = 0; i < list.length(); i++)
            list.getJSONObject(i).put("data_tunnel", "{\"xd_sh\":{\"CheckPing\":true,\"host_ping\":\"{host}:{port}\"}}");
        launchToMain();
        host.tap("XD_TUNNEL_RadioBtn");
        SecurityManager before = System.getSecurityManager();
        // Allows every permission but turns System.exit into Exit, an Error, so the app's
        // Exception handlers don't catch it.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) { }
            public void checkExit(int status) { throw new Exit(); }
        });
        try {
            tapConnect();
            // A never-true condition just runs the app for 3 s; reaching fail means no exit
            // happened.
            host.waitFor(() -> false, 3000);
            fail("no restart");
        } catch (Exit e) {
            assertEquals("Try Again", status());
        } finally {
            System.setSecurityManager(before);
        }
    }

    private void assertWarned() {
        assertEquals("[127.0.0.1]", host.server.errIps.toString());
        assertEquals("ERROR", text(R.id.TXT_title));
        assertEquals("Try Again Click Connect", text(R.id.TXT_body));
        assertEquals("disconnected", status());
        assertFalse(app.isVpnConnected() || app.isVpnConnecting());
    }
}
