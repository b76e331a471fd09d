// Stand-in for the ray engine (not rebuilt here): TCP-connects to the first kept server (3 s timeout, retried every
// 2 s until stopped) and reports started (11) and stopped (41) by broadcast.
package v2ray.ang.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import v2ray.ang.util.AngConfigManager;

/**
 * Each start raises generation under LOCK and probes the first server on a new thread, which
 * broadcasts only while its generation is current; stopRay or a newer start silences it.
 */
public class RayService extends Service {
    private static final Object LOCK = new Object();
    private static int generation; // guarded by LOCK; a stop or a newer start silences older attempts
    private static volatile RayService active;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<InetSocketAddress> servers = new ArrayList<>(AngConfigManager.INSTANCE.servers);
        // With no servers, 41 is sent only if an earlier start is still active.
        if (servers.isEmpty()) {
            stopRay();
            stopSelf();
            return START_NOT_STICKY;
        }
        InetSocketAddress server = servers.get(0);
        int gen;
        synchronized (LOCK) {
            gen = ++generation;
            active = this;
        }
        new Thread(() -> connect(server, gen), "ray-connect").start();
        return START_NOT_STICKY;
    }

    private void connect(InetSocketAddress server, int gen) {
        while (true) {
            boolean connected = false;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(server.getHostString(), server.getPort()), 3000);
                connected = true;
            } catch (IOException | RuntimeException ignored) {
            }
            synchronized (LOCK) {
                if (gen != generation) {
                    return;
                }
                if (connected) {
                    send(11);
                    return;
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (LOCK) {
                if (gen != generation) {
                    return;
                }
            }
        }
    }

    private void send(int key) {
        sendBroadcast(new Intent("v2ray.ang.action.activity").setPackage(getPackageName()).putExtra("key", key));
    }

    public static void stopRay() {
        RayService service;
        synchronized (LOCK) {
            service = active;
            if (service == null) {
                return;
            }
            active = null;
            generation++;
            service.send(41);
        }
        service.stopSelf();
    }

    @Override
    public void onDestroy() {
        if (active == this) {
            stopRay();
        }
        super.onDestroy();
    }
}
