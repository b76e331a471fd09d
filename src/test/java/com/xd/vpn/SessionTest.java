/*
 * Tests the VPN session on the main screen: protocol radios, the disconnect dialog, the dialog
 * after connecting, leaving the app while connecting, the button look on resume, and the VPN run
 * during the splash. Each test sets server data or stored settings first, then launches to the
 * main screen. App time then advances through host.run and host.waitFor, which deliver started
 * services and run the main looper in 50 ms steps. Connect attempts that must stay pending use
 * deadRemote, which points every server's VPN remote at a closed local port.
 */
package com.xd.vpn;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RadioGroup;

import com.split.vpn.free.R;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class SessionTest extends VpnCase {

    @Test
    public void protocolRadiosFollowTheServerAndLockWhileConnected() throws Exception {
        // Set before launch so the server's answer at start hides the ray radio checked just
        // below.
        host.server.data.put("global_enable_xd_ray", false);
        launchToMain();
        assertTrue(visible(R.id.XD_SH_RadioBtn) && visible(R.id.XD_TUNNEL_RadioBtn));
        assertFalse(visible(R.id.XD_RAY_RadioBtn));
        host.tap("XD_TUNNEL_RadioBtn");
        assertEquals("xd_tunnel", prefs().getString("VpnType", ""));
        connect();
        // Clicked on the activity's view directly, because host.tap searches only the top window,
        // which a dialog may cover once connected.
        app.findViewById(R.id.XD_SH_RadioBtn).performClick();
        assertEquals("Disconnect VPN and Try Again", host.lastToast());
        // Both the checked radio and the stored VpnType must still be the tunnel after the refused
        // switch.
        assertEquals(R.id.XD_TUNNEL_RadioBtn, ((RadioGroup) app.findViewById(R.id.Choose_VpnType)).getCheckedRadioButtonId());
        assertEquals("xd_tunnel", prefs().getString("VpnType", ""));
    }

    @Test
    public void disconnectThroughItsDialogEndsAfterTheWait() {
        launchToMain();
        connect();
        // The bt_no dialog is dismissed first so the connect button lies in the top window for
        // host.tap.
        assertTrue(host.waitFor(() -> host.find("bt_no") != null, 20000));
        host.tap("bt_no");
        host.tap("Connection_VPN_Manager");
        assertEquals("Disconnect VPN?", text(R.id.del_title_txt));
        host.tap("bt_ok");
        assertEquals("Disconnecting", text(R.id.del_title_txt));
        // Still connected after 2500 ms but off, with no dialog left, within the next 1000 ms, so
        // the disconnect wait ends between those marks.
        host.run(2500);
        assertTrue(app.isVpnConnected());
        assertTrue(host.waitFor(() -> host.topDialog() == null && !app.isVpnConnected(), 1000));
        assertEquals("disconnected", status());
    }

    @Test
    public void connectionDialogClosesAfterItsWaitWithoutAnAd() throws Exception {
        host.server.data.put("check_connection_after_connect", false);
        launchToMain();
        connect();
        // The dialog is still up after 4500 ms and must be gone within the following 1000 ms.
        host.run(4500);
        assertNotNull(host.find("Checking connection"));
        assertTrue(host.waitFor(() -> host.find("Checking connection") == null, 1000));
        assertEquals("CONNECTED", mainText(R.id.TXT_title));
    }

    @Test
    public void leavingWhileConnectingDropsTheAttemptFromTheThirdConnectOn() throws Exception {
        // With the remote port closed the attempt cannot finish, so it stays in connecting until
        // dropped.
        deadRemote();
        // With open_app at 2, a 2000 ms pause keeps the attempt; with 3, written before the second
        // pause, it drops between 1000 and 2000 ms.
        prefs().edit().putInt("open_app", 2).commit();
        launchToMain();
        tapConnect();
        assertTrue(host.waitFor(app::isVpnConnecting, 10000));
        host.controller.pause();
        host.run(2000);
        assertTrue(app.isVpnConnecting());
        host.controller.resume();
        prefs().edit().putInt("open_app", 3).commit();
        host.controller.pause();
        host.run(1000);
        assertTrue(app.isVpnConnecting());
        host.run(1000);
        assertFalse(app.isVpnConnecting());
        assertEquals("disconnected", app.vpnState);
    }

    @Test
    public void resumeRestoresTheLookOfTheVpnState() throws Exception {
        // The port is kept so a listener can be opened on it later to let the attempt connect.
        int port = deadRemote();
        launchToMain();
        tapConnect();
        assertTrue(host.waitFor(app::isVpnConnecting, 10000));
        // Changes only the look while the attempt keeps connecting, so resume must restore it.
        app.setDisconnected(); // the look goes stale
        assertEquals("100 disconnected", look());
        assertEquals("101 connecting", resumedLook());
        // Reuse is set because deadRemote has just closed this port; the listener lives only until
        // connected is reached.
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.1", port));
            assertTrue(host.waitFor(() -> app.vpnState.equals("connected"), 20000));
        }
        app.setDisconnected();
        assertEquals("010 connected", resumedLook());
        // The tunnel stops without the screen being told, so only the next resume corrects the
        // look.
        XD_TUNNEL.getInstance().stopTunnel(); // the VPN drops; the look stays
        host.pump();
        assertEquals("010 connected", look());
        assertEquals("100 disconnected", resumedLook());
    }

    /**
     * A pause followed by a resume makes the activity derive its look again; pump then runs the
     * resulting main-looper work.
     */
    private String resumedLook() {
        host.controller.pause();
        host.controller.resume();
        host.pump();
        return look();
    }

    private String look() {
        String s = "";
        // Digit order matches these ids, so "010" means only the connect image is visible.
        for (int id : new int[]{R.id.IMG_BT_N_disconnect_vpn, R.id.IMG_BT_N_connect_vpn, R.id.IMG_BT_N_connecting_vpn}) {
            s += app.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return s + " " + status();
    }

    @Test
    public void splashVpnRunsOnlyDuringTheSplashWhenTheCountryCheckFails() {
        launchToMain();
        // The first run is destroyed so the next launch reads the settings written below.
        host.controller.pause().stop().destroy();
        prefs().edit().putBoolean("splash_vpn", true).putInt("time_wait_progress_new_bc", 10000)
                .putString("country_check_url", host.server.url() + "none").commit();
        app = host.launch();
        // The VPN comes up while the splash still hides the main screen; once the main screen
        // shows, both the VPN and splashVpnMode must be off.
        assertTrue(host.waitFor(() -> app.isVpnConnected(), 9000));
        assertTrue(app.splashVpnMode);
        assertFalse(visible(R.id.linear_main));
        assertTrue(host.waitFor(() -> visible(R.id.linear_main), 10000));
        assertFalse(app.isVpnConnected() || app.splashVpnMode);
        assertEquals("disconnected", status());
    }
}
