package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.xd.vpn.MainActivity;

import apistub.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of Android around the app inside Robolectric: it runs the stand-in API server,
 * points the app's api_domain setting at it, creates the manifest's content providers as Android
 * does at process start, launches MainActivity, creates the services the app
 * starts or binds, answers permission prompts, and reads what the top window shows. The country
 * check URL is pointed at the stand-in server too, since the first check runs before initialize.
 * Animation frames run only as the app's time passes, as on a device. While the app's VPN is up,
 * the system lists a connected VPN network, as Android does; networks carry their type names. The device
 * starts on Wi-Fi.
 */
public class AppHost {
    public final ApiServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Intent lastIntent;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private int vpnConsentRequest = -1;
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    public AppHost(File data, boolean pointAtServer) throws Exception {
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps the roots it read in a static cache; each run of the app has its own files dirs.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
        network("wifi");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2d1c0a9b8f7e6d");
        server = new ApiServer(data);
        server.start();
        SharedPreferences.Editor settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        settings.putString("country_check_url", server.url() + "country");
        if (pointAtServer) settings.putString("api_domain", server.url());
        settings.commit();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), service(bind).onBind(bind));
    }

    public AppHost() throws Exception {
        this(new File("stubs/apistub/initialize.json"), true);
    }

    public MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        controller.windowFocusChanged(true);
        activity = controller.get();
        return activity;
    }

    /** The app's process ends and it is opened again, its stored settings kept; its windows go with it. */
    public MainActivity restart() {
        controller.pause().stop().destroy();
        ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
        return launch();
    }

    /** The user leaves the app for the home screen, or (comingBack) opens it again from there. */
    public void home(boolean comingBack) {
        if (comingBack) controller.restart().resume().windowFocusChanged(true);
        else controller.windowFocusChanged(false).pause().stop();
        pump();
    }

    /** The system's networks change as when the user turns Wi-Fi or mobile data on or off: "none", else
     * the one ("wifi", "mobile") that is connected and active. Networks carry their type names. */
    public void network(String which) {
        shadowOf(connectivity).setActiveNetworkInfo(null); // clears the list; pump lists the VPN again
        for (String name : new String[]{"WIFI", "MOBILE"}) {
            boolean up = name.equalsIgnoreCase(which);
            NetworkInfo info = listNetwork(name.equals("WIFI") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, name, up);
            if (up) shadowOf(connectivity).setActiveNetworkInfo(info);
        }
    }

    /** Lists the system's network of this type, connected or not, under its type name. */
    private NetworkInfo listNetwork(int type, String name, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
        ReflectionHelpers.setField(info, "mTypeName", name);
        shadowOf(connectivity).setNetworkInfo(type, info);
        return info;
    }

    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        if (s == null) {
            try {
                s = (Service) Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, s);
        }
        return s;
    }

    /** Delivers what the app asked of the system since the last call, then runs the main looper's due work. */
    public void pump() {
        ShadowApplication sa = shadowOf(app);
        Intent i;
        while ((i = sa.getNextStoppedService()) != null) {
            Service s = services.remove(i.getComponent().getClassName());
            if (s != null) s.onDestroy();
        }
        while ((i = sa.getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                service(i).onStartCommand(i, 0, ++startId);
            }
        }
        for (Map.Entry<String, Service> e : new HashMap<>(services).entrySet()) {
            if (shadowOf(e.getValue()).isStoppedBySelf() && !e.getKey().equals(OpenVPNService.class.getName())) {
                services.remove(e.getKey()).onDestroy();
            }
        }
        ShadowActivity.IntentForResult prompt;
        while ((prompt = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (prompt.intent.getComponent() == null && prompt.intent.getAction() == null) vpnConsentRequest = prompt.requestCode;
        }
        while ((i = sa.getNextStartedActivity()) != null) {
            lastIntent = i;
            if (activity.isFinishing() && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                controller.pause().stop().destroy();
                launch(i);
            }
        }
        listNetwork(ConnectivityManager.TYPE_VPN, "VPN", activity != null && activity.isVpnConnected());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of the app's time pass in 50 ms steps, each also giving real threads realMsPerStep. */
    public void run(long ms, long realMsPerStep) {
        for (long t = 0; t < ms; t += 50) {
            step(realMsPerStep);
        }
        pump();
    }

    public void run(long ms) {
        run(ms, 5);
    }

    /** Runs the app until the condition holds; false when it did not within ms of app time. */
    public boolean waitFor(BooleanSupplier condition, long ms) {
        for (long t = 0; t <= ms; t += 50) {
            pump();
            if (condition.getAsBoolean()) return true;
            step(20);
        }
        return false;
    }

    private void step(long realMs) {
        pump();
        try {
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    public View topWindow() {
        Dialog d = topDialog();
        return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The view with this id name in the top window, else the visible one showing this text. */
    public View find(String name) {
        View root = topWindow();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        return v != null ? v : findText(root, name);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found.isClickable() || found == v ? found : (v.isClickable() ? v : found);
            }
        }
        return null;
    }

    public void tap(String name) {
        View v = find(name);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        v.performClick();
        pump();
    }

    public void rate(String name, float stars) {
        ((RatingBar) find(name)).setRating(stars);
    }

    public void back() {
        Dialog d = topDialog();
        if (d != null) d.onBackPressed();
        else activity.onBackPressed();
        pump();
    }

    /** Answers the last permission prompt as a user would: the VPN consent screen, else a runtime permission. */
    public void answerPermission(boolean allow) {
        if (vpnConsentRequest >= 0) {
            int code = vpnConsentRequest;
            vpnConsentRequest = -1;
            if (allow) ShadowVpnService.setPrepareResult(null);
            activity.onActivityResult(code, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            pump();
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission prompt");
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /** Visible texts under root with their view id names (for a text without one, its tappable parent's). */
    public String texts(View root) {
        StringBuilder out = new StringBuilder();
        texts(root, "-", out);
        return out.toString();
    }

    private void texts(View v, String tappable, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0f) return;
        String id = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(id != null ? id : tappable).append(": ").append(((TextView) v).getText());
            out.append(v instanceof CompoundButton && ((CompoundButton) v).isChecked() ? " [checked]\n" : "\n");
        }
        if (v instanceof ViewGroup) {
            String inner = id != null && v.isClickable() ? id : tappable;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), inner, out);
        }
    }

    public String lastToast() {
        return ShadowToast.getLatestToast() == null ? null : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static String describe(Intent intent) {
        if (intent == null) return "none";
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        String s = intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
        if (inner != null) s += " [" + inner.getAction() + " " + inner.getType() + " " + inner.getExtras() + "]";
        return s;
    }
}
