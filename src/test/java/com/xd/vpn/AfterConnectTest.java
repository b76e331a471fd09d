/*
 * Robolectric tests of what follows a connection. Each launches to the main screen, connects
 * through AppTestBase, and waits for a dialog or the in-app toast before tapping through it.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.split.vpn.free.R;

import org.junit.Test;

/** The dialogs that follow the connection dialog, which closes when the connection check and the wait are over. */
public class AfterConnectTest extends AppTestBase {

    /** Connects until the view comes up. */
    private void connectUntil(int view) {
        launchToMain();
        connect();
        // Waits up to 20 s for the view to show on the top window.
        assertTrue(host.waitFor(() -> visible(view), 20000));
    }

    @Test
    public void rateDialogOnEvenOpenCountSendsFiveStarsToTheStore() throws Exception {
        prefs().edit().putInt("open_app", 1).commit();
        connectUntil(R.id.bt_send_review);
        // Sending with no stars set only shows a prompt toast.
        host.tap("bt_send_review");
        assertEquals("Choose Rate On Stars Between 1 to 5", host.lastToast());
        host.rate("ratingBar", 5);
        host.tap("bt_send_review");
        assertEquals("https://play.google.com/store/apps/details?id=com.split.vpn.free", host.lastIntent.getDataString());
        assertTrue(prefs().getBoolean("rate", false));
        // Five stars opened the store page and set "rate"; a lower rating only thanks and closes
        // the dialog.
        host.rate("ratingBar", 4);
        host.tap("bt_send_review");
        assertEquals("Thanks :(", host.lastToast());
        assertNull(host.topDialog());
    }

    @Test
    public void rewardDialogFindsNoAdAndCancels() throws Exception {
        connectUntil(R.id.bt_ok);
        host.tap("bt_ok");
        // The title must turn to the no-ad text within 1 s; bt_no then closes the dialog.
        assertTrue(host.waitFor(() -> text(R.id.del_title_txt).equals("Ads Not Found - Try Again"), 1000));
        host.tap("bt_no");
        assertNull(host.topDialog());
    }

    @Test
    public void inAppToastHidesOnTap() throws Exception {
        launchToMain();
        connect();
        assertTrue(host.waitFor(() -> host.find("Checking connection") == null && app.findViewById(R.id.xd_toast).isShown(), 20000));
        app.findViewById(R.id.xd_toast).performClick();
        // Advances the clock 1 s so the hide can finish.
        host.run(1000);
        assertFalse(app.findViewById(R.id.xd_toast).isShown());
    }
}

