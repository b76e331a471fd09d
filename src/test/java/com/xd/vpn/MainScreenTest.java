/*
 * Robolectric tests of the main screen: the language switch, the menu's notification, share and
 * privacy entries, the network-change prompt, and pressing back twice to exit. menu taps
 * linearMenu, then each given view, and returns whatever intent the host caught.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.split.vpn.free.R;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void languagePickShowsTheScreenInPersian() throws Exception {
        launchToMain();
        assertEquals("en", prefs().getString("lang", ""));
        host.tap("linearLayoutLanguage");
        // Taps the entry by its shown name.
        host.tap("فارسی");
        assertEquals("fa", prefs().getString("lang", ""));
        assertNotNull(host.find("منو"));
        // The ping status is translated too, not only static labels.
        assertEquals("قطع شده", text(R.id.TXT_ping_details));
    }

    @Test
    public void menuShowsTheNotificationSharesAndPrivacy() throws Exception {
        launchToMain();
        menu("parent_notification");
        assertEquals("New servers are added every week.", text(R.id.TXT_content));
        host.back();
        String url = host.server.url(), store = "https://play.google.com/store/apps/details?id=com.split.vpn.free";
        // The download share text ends with the API server URL plus "download".
        assertEquals("A fast and free VPN, try it:\n===\n" + url + "download", shared(menu("parent_share", "linear_DownloadLink")).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A fast and free VPN, try it:\n===\n" + store, shared(menu("parent_share", "linear_PlayStoreLink")).getStringExtra(Intent.EXTRA_TEXT));
        // The APK is shared as a content URI of the app's file provider.
        assertTrue(shared(menu("parent_share", "linear_ApkFile")).getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.split.vpn.free.provider/"));
        Intent privacy = menu("parent_privacy");
        assertEquals(Intent.ACTION_VIEW + " " + url + "privacy", privacy.getAction() + " " + privacy.getData());
    }

    private Intent menu(String... taps) {
        // Cleared so an entry that starts no intent gives null, not the previous intent.
        host.lastIntent = null;
        host.tap("linearMenu");
        for (String t : taps) host.tap(t);
        return host.lastIntent;
    }

    private static Intent shared(Intent chooser) {
        // Each share is a chooser wrapping an ACTION_SEND, which is unwrapped here.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void changedNetworkAsksToRestart() throws Exception {
        launchToMain();
        // A stored network unlike the current one makes connect see a change.
        prefs().edit().putString("last_network", "1:other").commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.tap("Connection_VPN_Manager");
        assertNotNull(host.find("Your network has changed"));
        host.tap("BTN_RetryVpn");
        assertTrue(app.isFinishing());
        // Arguments are read left to right: the old app first, then app is set to the new
        // activity.
        assertNotSame(app, app = host.activity);
        assertTrue(host.waitFor(() -> host.server.commands.size() == 2, 20000));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        launchToMain();
        host.back();
        assertEquals("click back again to exit", host.lastToast());
        // 2100 ms passes the two-second window, so this back only warns again and the next one
        // exits.
        host.run(2100);
        host.back();
        assertFalse(app.isFinishing());
        host.back();
        assertTrue(app.isFinishing());
    }
}
