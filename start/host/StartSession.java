package host;

import android.app.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start's session: the app in Robolectric, driven by commands read from standard input. */
@RunWith(RobolectricTestRunner.class)
public class StartSession {

    @Test
    public void session() throws Exception {
        // The data file defaults to stubs/apistub/initialize.json. The second argument is true
        // unless the stub.noApiDomain property is "true" in any letter case, which is how
        // Boolean.getBoolean reads it.
        AppHost host = new AppHost(new File(System.getProperty("stub.data", "stubs/apistub/initialize.json")), !Boolean.getBoolean("stub.noApiDomain"));
        System.out.println("stand-in API server at " + host.server.url());
        // The stub.locale value is passed as Robolectric resource qualifiers before launch, so the
        // launched activity is built with them.
        if (System.getProperty("stub.locale") != null) RuntimeEnvironment.setQualifiers(System.getProperty("stub.locale"));
        if (System.getProperty("stub.network") != null) host.network(System.getProperty("stub.network"));
        host.launch();
        show(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first stops a leading space from producing an empty first word. A blank
            // line still splits to one empty word and is skipped below.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            // A missing argument (ArrayIndexOutOfBoundsException) or a bad number
            // (NumberFormatException) is a RuntimeException. It is printed with a leading "!", the
            // screen is still shown and the session goes on.
            try {
                switch (w[0]) {
                    case "tap": host.tap(w[1]); break;
                    case "set": host.rate(w[1], Float.parseFloat(w[2])); break;
                    case "back": host.back(); break;
                    // Seconds may be fractional: "wait 1.5" gives 1500 ms. The cast truncates, so
                    // "wait 0.0004" gives 0 ms.
                    case "wait": host.run((long) (Double.parseDouble(w[1]) * 1000), 50); break;
                    case "allow": host.answerPermission(true); break;
                    case "deny": host.answerPermission(false); break;
                    case "network": host.network(w[1]); break;
                    case "home": host.home(false); break;
                    case "open": host.home(true); break;
                    case "restart": host.restart(); break;
                    case "show": break;
                    default: System.out.println("commands: tap <id>, set <id> <stars>, back, wait <seconds>, allow, deny, network none|wifi|mobile, home, open, restart, show");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show(host);
            // This is checked after show, so the screen the app closed on is printed before the
            // loop stops.
            if (host.activity.isFinishing() || host.activity.isDestroyed()) {
                System.out.println("the app has closed");
                break;
            }
        }
        host.server.stop();
    }

    private static void show(AppHost host) {
        // Called before any state is read, so every print follows whatever the pump has run.
        host.pump();
        // A dialog's texts are printed first and marked as lying over the activity's own view
        // tree.
        if (host.topDialog() != null) {
            System.out.print("[dialog]\n" + host.texts(host.topWindow()) + "[under it]\n");
        }
        System.out.print("[" + host.activity.getClass().getSimpleName() + "]\n" + host.texts(host.activity.getWindow().getDecorView()));
        System.out.println("  toast: " + host.lastToast());
        System.out.println("  intent: " + AppHost.describe(host.lastIntent));
        System.out.println("  server got: " + host.server.commands);
        System.out.println("  vpn: " + (host.activity.isVpnConnected() ? "up" : "down"));
        Notification n = host.lastNotification();
        // Prints "none" when no notification was posted. Otherwise it prints the title and text
        // extras, and either may print as null.
        System.out.println("  notification: " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
