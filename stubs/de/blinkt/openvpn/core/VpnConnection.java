// Stand-in for the OpenVPN engine (not rebuilt here): the management part of one connection, which TCP-connects to
// the profile's remote (3 s timeout) and retries every 2 s until it is connected or stopped.
package de.blinkt.openvpn.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;

public class VpnConnection implements Runnable {
    private final VpnProfile profile;
    private volatile boolean stopped;
    private volatile Socket socket;
    private Thread thread;

    VpnConnection(VpnProfile profile) {
        this.profile = profile;
    }

    // The callers of start and cancel hold VpnStatus.class, the lock the reports are made under.
    void start() {
        thread = new Thread(this, "openvpn-connect");
        thread.start();
    }

    void cancel() {
        stopped = true;
        thread.interrupt();
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean stopVPN(boolean replaceConnection) {
        synchronized (VpnStatus.class) {
            if (OpenVPNService.current == this) {
                OpenVPNService.current = null;
                cancel();
                VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            boolean connected = false;
            try (Socket s = new Socket()) {
                socket = s;
                if (stopped) {
                    return;
                }
                s.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 3000);
                connected = true;
            } catch (IOException | RuntimeException ignored) {
            }
            synchronized (VpnStatus.class) {
                if (stopped) {
                    return;
                }
                if (connected) {
                    VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                    return;
                }
                VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
