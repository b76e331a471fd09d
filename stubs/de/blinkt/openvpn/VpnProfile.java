// Stand-in for the OpenVPN engine (not rebuilt here): a profile holds only the first "remote" of its config.
package de.blinkt.openvpn;

/**
 * Holds only the first remote line's host and port, 1194 when omitted; throws if none exists.
 */
public class VpnProfile {
    public boolean c0;
    public boolean L;
    public String mName;
    public boolean mBlockIPV4;
    public boolean mBlockIPV6;
    public String remoteHost;
    public int remotePort;

    public VpnProfile(String configText) {
        if (configText != null) {
            for (String line : configText.split("\\r?\\n")) {
                String[] t = line.trim().split("\\s+");
                if (t.length >= 2 && t[0].equals("remote")) {
                    remoteHost = t[1];
                    remotePort = t.length > 2 ? Integer.parseInt(t[2]) : 1194;
                    if (remotePort < 1 || remotePort > 65535) {
                        throw new IllegalArgumentException("bad remote port " + remotePort);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("config has no remote line");
    }
}
