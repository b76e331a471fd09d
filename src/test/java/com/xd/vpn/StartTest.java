/*
 * Tests the app's start: the splash, the initialize request to the API server, its error and
 * no-network paths, the rules dialog, the system language, and the update, open-message, native-ad
 * and snow choices from server data. Server data and stored settings are changed before each
 * start. start accepts the rules and relaunches through AppHost, keeping stored settings between
 * runs, then optionally waits for the main screen. server.commands records the requests the app
 * sends, so tests count them to see retries.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import com.split.vpn.free.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {

    @Test
    public void splashInitializesAndShowsTheMainScreen() throws Exception {
        launchToMain();
        // The initialize answer is stored as a JSON array, expected here to hold the data file's
        // two servers.
        assertEquals(2, new JSONArray(prefs().getString("server_list", "")).length());
        assertEquals("disconnected", text(R.id.TXT_ping_details));
        assertTrue(visible(R.id.XD_SH_RadioBtn) && visible(R.id.XD_RAY_RadioBtn) && visible(R.id.XD_TUNNEL_RadioBtn));
        // Exactly one request, initialize, is sent during a normal start.
        assertEquals("[initialize]", host.server.commands.toString());
    }

    @Test
    public void serverErrorIsToastedAndTheNextDomainTried() throws Exception {
        // put returns the same JSONObject, so both fields are set in one chain; body is what the
        // toast must show.
        host.server.data.put("result", "error").put("body", "Server busy");
        start(false);
        // A second recorded command shows another domain was asked after the error.
        assertTrue(host.waitFor(() -> host.server.commands.size() >= 2, 20000));
        assertEquals("Server busy", host.lastToast());
        assertFalse(visible(R.id.linear_main));
    }

    @Test
    public void noServersLeavesTheSplashWithError() throws Exception {
        host.server.data.put("server_list", new JSONArray());
        start(false);
        assertTrue(host.waitFor(() -> visible(R.id.BTN_TryAgain), 20000));
        assertEquals("Error", text(R.id.TXT_circleView));
        assertFalse(visible(R.id.linear_main));
    }

    @Test
    public void withoutNetworkRetryStartsAgain() throws Exception {
        // The network is removed before launch, so start meets no connection from the first check.
        host.network("none");
        start(false);
        MainActivity first = app;
        assertTrue(visible(R.id.BTN_RetryVpn) && host.find("No Internet Connection") != null);
        host.run(2000);
        // During 2000 ms without network nothing reaches the server.
        assertTrue(host.server.commands.isEmpty());
        host.network("mobile");
        // The retry finishes this activity and starts MainActivity; pump relaunches on that
        // intent, so host.activity becomes a new instance.
        host.tap("BTN_RetryVpn");
        assertTrue(first.isFinishing());
        assertNotSame(first, app = host.activity);
        assertTrue(host.waitFor(() -> visible(R.id.linear_main), 20000));
    }

    @Test
    public void rulesAreAskedUntilAccepted() throws Exception {
        host.server.data.put("open_message", "empty");
        // The rules are accepted once by closing the dialog and once by submitting; both ways must
        // store accept_rules.
        for (String accept : new String[]{"close_dialog", "BTN_submit"}) {
            relaunch();
            assertTrue(visible(R.id.accept_rules));
            host.tap(accept);
            assertNull(host.topDialog());
            assertTrue(prefs().getBoolean("accept_rules", false));
            relaunch();
            assertNull(host.topDialog());
            // Removed so the next pass of the loop is asked again.
            prefs().edit().remove("accept_rules").commit();
        }
    }

    @Test
    @Config(qualifiers = "fa")
    public void persianSystemLanguageStartsInPersian() throws Exception {
        launchToMain();
        assertEquals("fa", prefs().getString("lang", ""));
        assertEquals("قطع شده", text(R.id.TXT_ping_details));
    }

    @Test
    public void updateDialogOpensTheUpdateUrlAndIsForcedWhenAsked() throws Exception {
        // With update_force set, back leaves the update dialog open; the second start, unforced,
        // lets back close it.
        host.server.data.put("last_version", 3).put("update_force", true);
        start(true);
        host.back();
        assertTrue(visible(R.id.BTN_update));
        host.tap("BTN_update");
        // pump records the started activity's intent in lastIntent, so its data must be the
        // server's update path.
        assertEquals(host.server.url() + "update", host.lastIntent.getDataString());
        host.server.data.put("update_force", false);
        start(true);
        assertTrue(visible(R.id.BTN_update));
        host.back();
        assertFalse(visible(R.id.BTN_update));
    }

    @Test
    public void openMessageOnEveryThirdStartOncePerMessage() throws Exception {
        // Stored counters per start: at 2 the default message shows; at 5, and at 6 after the text
        // changes to News, TXT_content is not visible.
        int[] counts = {2, 5, 6};
        for (int i = 0; i < 3; i++) {
            if (i == 2) host.server.data.put("open_message", "News");
            prefs().edit().putInt("open_main_app", counts[i]).commit();
            start(true);
            assertEquals(i == 0 ? "Thanks for using this app!" : null, visible(R.id.TXT_content) ? text(R.id.TXT_content) : null);
        }
    }

    @Test
    public void customNativeAdWhenTheServerAllowsItClosesOnTap() throws Exception {
        for (boolean allowed : new boolean[]{false, true}) {
            // The first admob_list entry's flag is flipped before each start, so the ad follows
            // it.
            host.server.data.getJSONArray("admob_list").getJSONObject(0).put("ShowIn_OpenApp_AdmobNative_VpnDisabled", allowed);
            start(true);
            assertEquals(allowed, visible(R.id.custom_native_ads));
        }
        // The ad left by the allowed pass must close on tapping its close layout.
        host.tap("linearLayout_close_ads_custom");
        assertFalse(visible(R.id.custom_native_ads));
    }

    @Test
    public void snowFollowsTheServerFlag() throws Exception {
        for (boolean snow : new boolean[]{false, true}) {
            host.server.data.put("SnowViewEnable", snow);
            start(true);
            assertEquals(snow, visible(R.id.SnowView_));
        }
    }

    /** (Re)starts the app with the rules accepted; waits for the main screen, which may lie under a dialog. */
    private void start(boolean toMain) {
        prefs().edit().putBoolean("accept_rules", true).commit();
        relaunch();
        // The alpha check makes a fading-in main screen count only once fully shown; with toMain
        // false the wait is skipped.
        assertTrue(!toMain || host.waitFor(() -> app.findViewById(R.id.linear_main).isShown() && app.findViewById(R.id.linear_main).getAlpha() == 1f, 20000));
    }

    /** Ends the running app as a user closing it would (its windows go with it) and launches it again. */
    private void relaunch() {
        // host.activity is null only before the first launch; otherwise the running app is ended
        // before launching again.
        app = host.activity != null ? host.restart() : host.launch();
    }
}
