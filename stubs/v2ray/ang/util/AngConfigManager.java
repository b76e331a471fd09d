// Stand-in for the ray engine (not rebuilt here): reads share links and keeps the host and port of each server.
package v2ray.ang.util;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the host and port of vmess, vless, trojan and ss links; bad lines are skipped, and append
 * false clears the list for any non-null text.
 */
public final class AngConfigManager {
    public static final AngConfigManager INSTANCE = new AngConfigManager();
    public final List<InetSocketAddress> servers = new CopyOnWriteArrayList<>();

    private AngConfigManager() {
    }

    public synchronized int importBatchConfig(String text, String subId, boolean append) {
        if (text == null) {
            return 0;
        }
        List<InetSocketAddress> found = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            try {
                InetSocketAddress server = parse(line.trim());
                if (server != null) {
                    found.add(server);
                }
            } catch (Exception ignored) {
            }
        }
        if (!append) {
            servers.clear();
        }
        servers.addAll(found);
        return found.size();
    }

    private static InetSocketAddress parse(String link) throws Exception {
        int sep = link.indexOf("://");
        if (sep < 0) {
            return null;
        }
        String scheme = link.substring(0, sep).toLowerCase();
        String body = link.substring(sep + 3);
        if (scheme.equals("vmess")) {
            JSONObject json = new JSONObject(Utils.INSTANCE.decode(body));
            return address(json.optString("add"), json.optString("port"));
        }
        if (!scheme.equals("vless") && !scheme.equals("trojan") && !scheme.equals("ss")) {
            return null;
        }
        body = cut(cut(body, '#'), '?');
        if (scheme.equals("ss") && body.indexOf('@') < 0) {
            body = Utils.INSTANCE.decode(body); // the older form: Base64 of method:password@host:port
        }
        int at = body.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        body = cut(body.substring(at + 1), '/');
        int colon = body.lastIndexOf(':');
        return colon < 0 ? null : address(body.substring(0, colon), body.substring(colon + 1));
    }

    private static String cut(String s, char c) {
        int i = s.indexOf(c);
        return i < 0 ? s : s.substring(0, i);
    }

    private static InetSocketAddress address(String host, String port) {
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        int p = Integer.parseInt(port.trim());
        return host.isEmpty() || p < 1 || p > 65535 ? null : InetSocketAddress.createUnresolved(host, p);
    }
}
