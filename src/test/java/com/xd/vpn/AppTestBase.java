package com.xd.vpn;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.split.vpn.free.R;

import host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/** Runs the app as the start does: the stand-in API server on a free local port, api_domain pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;
    protected MainActivity app;

    @Before
    public void setUpHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDownHost() {
        if (host.activity != null && !host.activity.isDestroyed()) {
            host.activity.stopVpn();
            host.controller.pause().stop().destroy();
        }
        host.server.stop();
    }

    protected SharedPreferences prefs() {
        return host.app.getSharedPreferences("settings", 0);
    }

    /** Launches the app and waits for the main screen; the rules are accepted and the VPN consent given. */
    protected MainActivity launchToMain() {
        prefs().edit().putBoolean("accept_rules", true).commit();
        ShadowVpnService.setPrepareResult(null);
        app = host.launch();
        assertTrue("main screen", host.waitFor(() -> visible(R.id.linear_main) && app.findViewById(R.id.linear_main).getAlpha() == 1f, 20000));
        return app;
    }

    /** Grants notifications and taps connect, then waits until the VPN is up. */
    protected void connect() {
        host.app.getPackageManager();
        org.robolectric.Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.tap("Connection_VPN_Manager");
        assertTrue("connected", host.waitFor(() -> app.vpnState.equals("connected"), 20000));
    }

    protected boolean visible(int id) {
        View v = host.topWindow().findViewById(id);
        return v != null && v.isShown();
    }

    protected String text(int id) {
        return ((TextView) host.topWindow().findViewById(id)).getText().toString();
    }
}
