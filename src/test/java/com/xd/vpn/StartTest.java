package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import com.split.vpn.free.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void splashInitializesAndShowsTheMainScreen() throws Exception {
        launchToMain();
        assertEquals(2, new JSONArray(prefs().getString("server_list", "")).length());
        assertEquals("disconnected", text(R.id.TXT_ping_details));
        assertTrue(visible(R.id.XD_SH_RadioBtn) && visible(R.id.XD_RAY_RadioBtn) && visible(R.id.XD_TUNNEL_RadioBtn));
        assertEquals("[initialize]", host.server.commands.toString());
    }
}
