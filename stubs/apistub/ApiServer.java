// Stand-in for the app's API server (hidden, not served): answers the app's form POSTs from a data file and the GETs
// the data names (ping, country, after-connect check, images), on 127.0.0.1.
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openvpn.security.traffic.Secrets;

public class ApiServer {
    public final JSONObject data;
    public final List<String> errIps = Collections.synchronizedList(new ArrayList<>());
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean checkFails;
    private final Secrets s = new Secrets();
    private HttpServer server;

    public ApiServer(File dataFile) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
    }

    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json; charset=utf-8", answer(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping.jpg")) {
                reply(ex, 200, "image/jpeg", new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            } else if (path.equals("/country")) {
                reply(ex, 200, "text/plain", "US".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/check")) {
                reply(ex, checkFails ? 503 : 204, "text/plain", new byte[0]);
            } else if (path.matches("/img/[^/]+\\.png")) {
                reply(ex, 200, "image/png", png(path.hashCode() & 0xffffff));
            } else {
                reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private String answer(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String command = String.valueOf(form.get("command"));
        commands.add(command);
        // The token of the previous hour is taken too, for a request sent just before the hour turns.
        String auth = form.get("auth");
        long now = System.currentTimeMillis();
        if (!(auth(now).equals(auth) || auth(now - 3600_000L).equals(auth)) || !"com.split.vpn.free".equals(form.get("package"))) {
            return error("Authentication failed");
        }
        if (command.equals("initialize")) {
            return initialize();
        } else if (command.equals("err_ip")) {
            errIps.add(form.get("ip"));
            return "{\"result\":\"success\"}";
        }
        return error("Unknown command");
    }

    private static String error(String body) {
        return "{\"result\":\"error\",\"body\":\"" + body + "\"}";
    }

    private String auth(long time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", java.util.Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String origin = s.getc5c3b6f1606c45e7462a4fb4babec5f1("") + format.format(new Date(time)) + s.get4b01a51dee9e3a205824aea188bb4a02("");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(origin.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String initialize() throws Exception {
        String text;
        synchronized (data) {
            text = data.toString();
        }
        JSONObject root = new JSONObject(text.replace("{host}", "127.0.0.1").replace("{port}", String.valueOf(port())));
        String configKey = s.get6cf9409a3d91e55057d28a9114b6747a("") + "openvpnMainActivity";
        String configIv = "thisToast" + s.getb65b9f0ca59ce4652474c1aa7e0f15ba("");
        String tunnelKey = s.get4c0a51c7cda8932593d21e274efd1dff("") + "." + s.get0cd0ec5955f325c7587f7bda4554bcd6("") + "." + s.get16498eb79686a2dc2c552b15c2c1f7a0("");
        String tunnelIv = s.get5c61c34891ec5879f6d658a16cf14e99("") + "." + s.get92a03cf1fe62000e7ec664610003135c("") + "." + s.getfe85113606297a309881305f512359e7("");
        String rayKey = s.getc5c3b6f1606c45e7462a4fb4babec5f1("") + "." + s.getfc96fdf7c6c6fa130dfdbc406b26e68a("") + "." + s.get294ef20e05970de0c3cecab7e7456f65("");
        String rayIv = s.getfb39e04e45558c0481b428be4277f04c("") + "." + s.getf592b0b72720d22def62f7f174831e74("") + "." + s.get0907a9e8d3d05cafbb0ed6e92b26a932("");
        JSONArray servers = root.optJSONArray("server_list");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            if (server.has("config")) {
                server.put("config", encrypt(configKey, configIv, server.getString("config")));
            }
            if (server.has("data_tunnel")) {
                server.put("data_tunnel", encrypt(tunnelKey, tunnelIv, encrypt(configKey, configIv, server.getString("data_tunnel"))));
            }
            if (server.has("ray_config")) {
                server.put("ray_config", encrypt(rayKey, rayIv, encrypt(configKey, configIv, server.getString("ray_config"))));
            }
        }
        return root.toString();
    }

    private static String encrypt(String key, String iv, String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    // A 16x16 PNG of one RGB colour.
    private static byte[] png(int rgb) throws IOException {
        int n = 16, row = 1 + 3 * n;
        byte[] raw = new byte[n * row];
        for (int i = 0; i < raw.length; i++) {
            int x = i % row;
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            z.write(raw);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(n);
        h.writeInt(n);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", header.toByteArray());
        chunk(o, "IDAT", pixels.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        o.writeInt(body.length);
        o.write(t);
        o.write(body);
        o.writeInt((int) crc.getValue());
    }
}
