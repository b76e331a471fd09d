/*
 * Robolectric tests of MainActivity's rules and of AppSettings and CryptoUtils. They cover the
 * auth token, time differences, protocol mapping, the country check, ad unit ids, domain rotation,
 * translation, decryption and the ping counter. call and field reach private members of
 * MainActivity by reflection. web starts a local HTTP server whose answers the app fetches, and
 * stopWeb closes it after each test.
 */
package com.xd.vpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.split.vpn.free.R;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import security.CryptoUtils;

public class RulesTest extends AppTestBase {
    private HttpServer web;

    @After
    public void stopWeb() {
        if (web != null) web.stop(0);
    }

    /** A local server: GET /TEXT answers TEXT; under /slow it answers 503 after 300 ms. */
    private String web() throws Exception {
        // Loopback address and port 0, so the system picks a free port.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", ex -> {
            // The answer is the path without its slash: GET /US answers "US".
            String p = ex.getRequestURI().getPath().substring(1);
            byte[] b = p.getBytes(UTF_8);
            if (p.startsWith("slow")) {
                try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                ex.sendResponseHeaders(503, -1);
            } else {
                // An empty path sends length -1, meaning no body.
                ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        web.start();
        return "127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        // Picks the first declared method with that name, so overloads aren't told apart and
        // inherited methods aren't found.
        for (Method m : MainActivity.class.getDeclaredMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(o, args); }
        throw new NoSuchMethodException(name);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String expectedToken() throws Exception {
        // Hour precision in UTC with Locale.US, so the stamp doesn't vary with the device locale
        // or zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Secrets s = new Secrets();
        String origin = s.getc5c3b6f1606c45e7462a4fb4babec5f1("") + f.format(new Date()) + s.get4b01a51dee9e3a205824aea188bb4a02("");
        // %064x pads the hash to 64 hex digits, since BigInteger drops leading zeros.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(origin.getBytes(UTF_8))));
    }

    @Test
    public void authTokenIsSha256OfTheSecretsAroundTheUtcHourWhateverTheDeviceLocale() throws Exception {
        app = host.launch();
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // Persian locale and Tehran zone, to show the app's token ignores both.
        Locale.setDefault(new Locale("fa", "IR"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            // Expected tokens on either side of the call let a change of hour during it still
            // pass.
            String before = expectedToken(), token = app.createAuthToken(), after = expectedToken();
            assertTrue(token, token.equals(before) || token.equals(after));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void secondsBetween() {
        // A null start gives 900; 1000 to 21999 ms is 20.999 s, cut to 20; 5000 to 3605000 ms is
        // 3600.
        assertEquals(900, MainActivity.getSecondsBetween(null, new Date()));
        assertEquals(20, MainActivity.getSecondsBetween(new Date(1000), new Date(21999)));
        assertEquals(3600, MainActivity.getSecondsBetween(new Date(5000), new Date(3605000)));
    }

    @Test
    public void serverVpnTypeOfRayIsTheTunnelEntry() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // Only xd_ray maps to another entry, xd_tunnel; the others map to themselves.
        String[][] cases = {{"xd_ray", "xd_tunnel"}, {"xd_sh", "xd_sh"}, {"xd_tunnel", "xd_tunnel"}};
        for (String[] c : cases) {
            ReflectionHelpers.setField(a, "vpnType", c[0]);
            assertEquals(c[1], call(a, "getServerVpnType"));
        }
    }

    private Boolean country(String mode, String url) {
        prefs().edit().putString("country_check_condition", mode).putString("country_check_url", url).commit();
        // A one-slot array lets the lambda hand its result out; null means no answer yet.
        Boolean[] r = {null};
        app.checkCountry(app, b -> r[0] = b);
        assertTrue(host.waitFor(() -> r[0] != null, 15000));
        return r[0];
    }

    @Test
    public void countryCodeIrGivesFalseAndWebModeAnyAnswerTrue() throws Exception {
        launchToMain();
        String w = "http://" + web(), missing = host.server.url() + "missing";
        // In "code" mode an answer of IR fails whatever its case, and a failed fetch fails too.
        assertFalse(country("code", w + "IR"));
        assertFalse(country("code", w + "ir"));
        // %0A arrives as a trailing newline, which still counts as IR.
        assertFalse(country("code", w + "IR%0A"));
        assertTrue(country("code", w + "US"));
        assertFalse(country("code", missing));
        // In "web" mode any answer passes, even IR; only a failed fetch gives false.
        assertTrue(country("web", w + "IR"));
        assertFalse(country("web", missing));
    }

    @Test
    public void fullAdUnitIds() throws Exception {
        launchToMain();
        // Named units resolve to ids from the preferences; other values come back as they are.
        assertEquals("200001", call(app, "getFullAdUnitId", "Full_Bc"));
        assertEquals("200002", call(app, "getFullAdUnitId", "Full_Ac"));
        assertEquals("200003", call(app, "getFullAdUnitId", "Full_Dc"));
        assertEquals("777", call(app, "getFullAdUnitId", "777"));
        prefs().edit().remove("FairBidUnitId_bc").commit();
        // With the preference removed, the lookup gives the text "null".
        assertEquals("null", call(app, "getFullAdUnitId", "Full_Bc"));
    }

    @Test
    public void nextDomainWalksRoundRobinAndStopsAfterSixCallsOverBothLists() throws Exception {
        launchToMain(); // initialize used the first normal domain
        String api = host.server.url();
        // Calls two to four return the API URL and leave the normal index at 0.
        for (int i = 2; i <= 4; i++) assertEquals(api, call(app, "getNextDomain"));
        assertEquals(0, field(app, "normalDomainIndex"));
        // A connected VPN NetworkInfo in the shadow ConnectivityManager makes the app see an
        // active VPN.
        NetworkInfo vpn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by hand so it reads "VPN".
        ReflectionHelpers.setField(vpn, "mTypeName", "VPN");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_VPN, vpn);
        assertEquals(api, call(app, "getNextDomain"));
        assertEquals(api, call(app, "getNextDomain"));
        assertEquals(2, field(app, "vpnDomainIndex"));
        // After two calls over the VPN list, the next call gives null.
        assertNull(call(app, "getNextDomain"));
        shadowOf(vpn).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Still null once the VPN is down, with the normal index unchanged.
        assertNull(call(app, "getNextDomain"));
        assertEquals(0, field(app, "normalDomainIndex"));
    }

    @Test
    public void translateFallsBackToTheKeyAndViewsFollowTheLanguage() throws Exception {
        AppSettings s = new AppSettings(host.app);
        // With no content set, translate returns the key.
        assertEquals("connected", s.translate("connected"));
        s.setLanguageContent(new JSONObject("{\"fa\":{\"connected\":\"C-fa\",\"disconnected\":\"D-fa\"}}"));
        prefs().edit().putString("lang", "fa").commit();
        assertEquals("C-fa", s.translate("connected"));
        assertEquals("Menu", s.translate("Menu"));
        LinearLayout root = new LinearLayout(host.app);
        TextView v = new TextView(host.app);
        v.setText("connected");
        root.addView(v);
        s.translateViews(root);
        assertEquals("C-fa", v.getText().toString());
        // de has no table, so both translate and the view go back to the key.
        prefs().edit().putString("lang", "de").commit();
        assertEquals("connected", s.translate("connected"));
        s.translateViews(root);
        assertEquals("connected", v.getText().toString());
        prefs().edit().putString("lang", "fa").commit();
        s.translateViews(root);
        assertEquals("C-fa", v.getText().toString());
        // Text set by code becomes the view's new key.
        v.setText("disconnected");
        s.translateViews(root);
        assertEquals("D-fa", v.getText().toString());
    }

    @Test
    public void decryptReadsAesCbcAndGivesNullOnAnyFailure() throws Exception {
        // A 32-byte key, so AES-256, and a 16-byte IV.
        String key = "0123456789abcdef0123456789abcdef", iv = "fedcba9876543210";
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(iv.getBytes(UTF_8)));
        // é checks the UTF-8 conversion both ways.
        String data = Base64.getEncoder().encodeToString(c.doFinal("remote 10.0.0.1 443 é".getBytes(UTF_8)));
        assertEquals("remote 10.0.0.1 443 é", CryptoUtils.decrypt(key, data, iv));
        // Each failing case below throws inside decrypt and comes back as null: bad Base64, a
        // changed key, 15 bytes that aren't a whole 16-byte block, and null data.
        assertNull(CryptoUtils.decrypt(key, "%%not base64%%", iv));
        assertNull(CryptoUtils.decrypt(key.replace('0', '9'), data, iv));
        assertNull(CryptoUtils.decrypt(key, Base64.getEncoder().encodeToString(new byte[15]), iv));
        assertNull(CryptoUtils.decrypt(key, null, iv));
    }

    @Test
    public void failedPingsCountUpInTheStatus() throws Exception {
        // Paths starting with "slow" answer 503 after 300 ms, so each ping fails slowly.
        String slow = web() + "slow";
        // xd_ray pings the xd_tunnel entry (fails slowly); the xd_sh entry would answer
        JSONArray list = host.server.data.getJSONArray("server_list");
        // Every server gets both entries; only xd_tunnel points at the slow address.
        for (int i = 0; i < list.length(); i++)
            list.getJSONObject(i).put("data_tunnel", "{\"xd_sh\":{\"CheckPing\":true,\"host_ping\":\"{host}:{port}\"},"
                    + "\"xd_tunnel\":{\"CheckPing\":true,\"host_ping\":\"" + slow + "\"}}");
        launchToMain();
        host.tap("XD_RAY_RadioBtn");
        List<String> shown = new ArrayList<>();
        ((TextView) app.findViewById(R.id.TXT_ping_details)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable e) {
                // List.add always returns true, so the pause is set exactly once, on the second
                // counted text.
                if (e.toString().contains(" / ") && shown.add(e.toString()) && shown.size() == 2)
                    app.lifecycleState = "pause"; // ends the retries before restartApp
            }
        });
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.tap("Connection_VPN_Manager");
        assertTrue(shown.toString(), host.waitFor(() -> shown.size() >= 2, 20000));
        // Exactly the first two counts out of ten are seen before the pause.
        assertEquals("[finding server ( 1 / 10 ), finding server ( 2 / 10 )]", shown.toString());
    }
}
