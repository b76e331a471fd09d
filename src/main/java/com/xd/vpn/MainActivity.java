package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.jetradarmobile.snowfall.SnowfallView;
import com.skydoves.progressview.ProgressView;
import com.split.vpn.free.R;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import security.AdDisplayCheck;
import security.CryptoUtils;

import tracking.ActivityTracker;

import tunnel.TunnelControl;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

import vpnbase.VpnBaseActivity;

import okhttp3.OkHttpClient;

/**
 * getInstance() hands out the last instance created in onCreate, and several callbacks reach the
 * UI through it rather than through this.
 */
public class MainActivity extends VpnBaseActivity {

    /**
     * Set in onCreate to a fixed package string; being static, it can be read without holding an
     * activity reference.
     */
    public static String appPackageName;


    private SnowfallView snowView;//snow animation in background
    private ProgressView splashProgress;//progress in splash screen
    private Typewriter circleText;//text under the connect button
    private boolean debug = false;//shows debug toasts

    public boolean adShowing = false;//true while an interstitial is on screen
    public boolean isActive = false;//check if view is running or not

    private boolean vpnPermissionRequested = false;//set when the user is sent to a permission screen
    /**
     * Incremented in onResume and not reset in this class; restartApp ends the process, so a new
     * process starts counting from zero again.
     */
    private int resumeCount = 0;//used in call restartApp at the end
    private int maxResumeCount = 10;//after this many resumes the app is restarted
    /**
     * getNextDomain decrypts one entry per call, walking the array by normalDomainIndex; the array
     * holds two distinct ciphertexts, each listed twice, so the round robin alternates between
     * them. vpnDomains below holds the same two values in the opposite order.
     */
    private String[] normalDomains;//encrypted domains used while no vpn is active
    private boolean fairBidInitialized = false;//FairBid initialization was started
    /**
     * applyConfig replaces this with the chosen server's "ip" field; an err_ip report sent before
     * any server has been applied carries this initial value.
     */
    private String serverIp = "203.0.113.90";//ip of the chosen server
    private TextView statusText;//status text above the connect button
    private LinearLayout splashLayout, mainLayout;//two main layouts (splash/main)
    /**
     * Written only through showConnectedUi, showConnectingUi and setDisconnected (and once
     * directly in onConnectButtonClick); the status text shows settings.translate(vpnState), so
     * these strings double as translation keys.
     */
    public String vpnState = "disconnect";//current status ("disconnected","connecting","connected")
    private boolean reconnectOnResume = false;//finish a disconnect on resume that timed out while the app was paused
    /**
     * Every ping callback compares this with "resume"; if the user left while a server was being
     * searched, the callback aborts and stops all backends instead of starting the VPN.
     */
    public String lifecycleState = "resume";//"resume" while the app is visible, "pause" otherwise
    /**
     * Pivot at half the view's width and height, so the connecting icon spins in place; onCreate
     * gives it a 1 s period that repeats indefinitely.
     */
    private RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);//rotation of the connecting icon
    /**
     * The three pending fields describe one wait that is in progress (connection dialog,
     * disconnect or splash). An interstitial onShow calls scheduleResumePending, and 2 s later
     * runPendingActions clears each listed handler's queue, posts the runnable at once and resets
     * all three fields.
     */
    private Runnable pendingRunnable = null;//runnable that continues after a full ad or progress wait
    private String pendingAdType = null;//ad type of the pending runnable (Full_Ac, Full_Bc, Full_Dc)
    private List<Handler> pendingHandlers = new ArrayList<>();//handlers holding the pending runnable, so it can be run at once when an ad is shown
    private String vpnType = "xd_sh";//which type of vpn service is selected
    /**
     * Mode 2 is MMKV's multi-process mode, so a store opened with the same id in another process
     * sees these keys; applyConfig clears it and refills it from the server's ray_config_options.
     */
    private MMKV settingsStore = MMKV.mmkvWithID("SETTING", 2);//settings read by the vpn service

    /**
     * Counts configs tried in one search: a server lacking the selected protocol or a failed probe
     * adds one, a successful probe resets it, and connectVpn zeroes it before each search.
     */
    private int maxPingAttempts = 10;//max configs tried before giving up
    private int pingAttempts = 0;
    /**
     * Set when initializeApp starts a VPN during the splash screen. While set, vibrate and
     * showToast do nothing; it is cleared, and the VPN stopped, by the interstitial onHide,
     * applyServerState (when no ad is on screen), scheduleSplashTimeout after 120 s, or
     * onPauseDelayed, which also ends the process.
     */
    public boolean splashVpnMode = false;//vpn was started from the splash screen
    /**
     * splashTextHandler drives the three splash captions and splashHandler holds the end-of-splash
     * runnable; initializeApp empties both before posting, so a retry against the next domain does
     * not stack timers.
     */
    Handler splashTextHandler = new Handler();
    Handler splashHandler = new Handler();
    /**
     * Index wraps from the last entry back to 0, so with four entries successive calls read 0, 1,
     * 2, 3, 0.
     */
    private int normalDomainIndex = 0;//round robin over normal domains
    private int vpnDomainIndex = 0;//round robin over vpn domains
    /**
     * domainAttempts counts the calls to getNextDomain that returned a domain, across both lists;
     * it is not reset in this class, so at most six domains are handed out per process, after
     * which the call returns null and initializeApp stops.
     */
    private int maxDomainAttempts = 6;
    private int domainAttempts = 0;
    private final int progressStep = 500;


    private BottomSheetDialog connectionDialog;//connection check dialog
    private BottomSheetDialog disconnectDialog;//disconnect alert dialog
    MainViewModel mainViewModel;//v2ray server list
    RequestQueue requestQueue;//request queue for http checks
    private String[] vpnDomains;//encrypted domains used while a vpn is active
    LinearLayout toastLayout;//custom toast view
    private RadioGroup vpnTypeGroup;//choose vpn type group
    public AppSettings settings;
    private ImageView disconnectImage, connectImage, connectingImage;
    private AppUpdateManager appUpdateManager;
    private ConsentInformation consentInformation;
    TextView rewardTitleText;
    BottomSheetDialog rewardDialog;
    ImageView rewardStatusImage;
    Button rewardOkButton;
    Button rewardCancelButton;
    /**
     * startAppUpdate sets this; while it is true, cancelling the update prompt in onActivityResult
     * starts the update flow again.
     */
    private boolean updateRequired = false;//a newer version is at least 10 versions ahead


    /**
     * startVpnService nulls it, the first timeout tick sets it, and onVpnConnected clears it
     * again, so the 20 s limit counts from the first poll after a start.
     */
    public static Date connectingStartTime;//start of the current connecting attempt, used for the timeout

    BottomSheetDialog notificationAccessDialog;//asks for notification access on android 13+
    boolean backPressedOnce = false;//back pressed twice within 2 seconds exits
    Handler rewardHandler = new Handler();//timeout for rewarded ads

    int progressElapsed = 0;//used for calculate % time of progress
    final Handler progressHandler = new Handler();//progress bar updates and delayed ad actions
    boolean progressRunning = false;//progress bar keeps counting while true


    public static int versionCode;//version code

    private static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs before setContentView so the status bar flags and colour are in place before the
        // first layout.
        applyStartupSettings();
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // isActive is read by the ad listeners and the ad scheduling methods, which return early
        // once onDestroy has set it to false.
        isActive = true;


        // Assigned before any listener is registered, because callbacks such as onConnectedUi and
        // stopVpn call through getInstance().
        instance = this;

        settings = new AppSettings(MainActivity.this);
        ActivityTracker.register(this);
        // Runs once per install: the flag is written first, then "lang" is set to "fa" when the
        // system language matches one of the listed spellings, and to "en" otherwise.
        if (!settings.prefs.getBoolean("first_open_language_setup", false)) {
            settings.editor.putBoolean("first_open_language_setup", true).apply();

            // API 24 and up read the first entry of the system locale list; older releases fall
            // back to the single configuration locale. Only the language code is compared, for
            // example "fa".
            String deviceLangCountry = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : Resources.getSystem().getConfiguration().locale.getLanguage();
            if (deviceLangCountry.toLowerCase(Locale.ROOT).equals("fa") || deviceLangCountry.toLowerCase(Locale.ROOT).equals("ir") || deviceLangCountry.toLowerCase(Locale.ROOT).equals("iran") || deviceLangCountry.toLowerCase(Locale.ROOT).equals("persian") || deviceLangCountry.equals("فارسی") || deviceLangCountry.equals("ایران")) {
                settings.editor.putString("lang", "fa").apply();

            } else {

                settings.editor.putString("lang", "en").apply();
            }


        }

        // The view model's isRunning value is what isVpnConnected and isVpnConnecting read for the
        // ray backend, so it must listen before any state check below.
        mainViewModel = new MainViewModel(getApplication());
        mainViewModel.startListenBroadcast();


        // Sent as "version" in every server post and compared against the store's available
        // version in startAppUpdate.
        versionCode = 2;//Version Code
        appPackageName = "com.split.vpn.free";//Package Name


        requestQueue = Volley.newRequestQueue(this);//request queue


        snowView = findViewById(R.id.SnowView_);


        // A VPN left running from an earlier session is torn down at launch so the screen starts
        // in the disconnected state; a failing stopTunnel is swallowed so startup continues.
        if (VpnStatus.isVPNActive()) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
        }


        // Cleared at start so a deferred disconnect from an earlier instance is not replayed by
        // onResume.
        reconnectOnResume = false;
        // The open counter is checked in initializeApp: an open_message from the server is shown
        // only when this count is a multiple of 3, e.g. on the 3rd and 6th opens.
        settings.editor.putInt("open_main_app", settings.prefs.getInt("open_main_app", 0) + 1).apply();//counts app opens


        //Domain
        normalDomains = new String[]{"YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD"};
        vpnDomains = new String[]{"bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ"};


        //Translate
        if (!settings.prefs.getString("lang_content", "").equals("")) {
            try {
                settings.setLanguageContent(new JSONObject(settings.prefs.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            settings.translateViews(findViewById(R.id.parent));
        }

        //Layouts
        splashLayout = findViewById(R.id.linear_splash);
        mainLayout = findViewById(R.id.linear_main);

        //texts
        statusText = findViewById(R.id.TXT_ping_details);


        //Views
        splashProgress = findViewById(R.id.custom_progressbar);//progress view

        circleText = findViewById(R.id.TXT_circleView);//Below image => Disconnect - Connect text

        circleText.setCharacterDelay(300);

        //Images
        disconnectImage = findViewById(R.id.IMG_BT_N_disconnect_vpn);
        connectImage = findViewById(R.id.IMG_BT_N_connect_vpn);
        connectingImage = findViewById(R.id.IMG_BT_N_connecting_vpn);


        rotateAnimation.setDuration(1000);//rotation of the connecting icon
        rotateAnimation.setRepeatCount(Animation.INFINITE);


        //Check Internet
        if (!isInternetAvailable()) {
            final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_wifi_not_found);
            dialog.setCancelable(false);


            Button BTN_RetryVpn = dialog.findViewById(R.id.BTN_RetryVpn);


            BTN_RetryVpn.setOnClickListener(view -> onRestartWifiClick(dialog, view));

            settings.translateViews(dialog.findViewById(R.id.parent));
            dialog.show();
            return;
        }


        vpnTypeGroup = findViewById(R.id.Choose_VpnType);


        // Any stored value other than "xd_sh" or "xd_ray", including "openvpn", checks the tunnel
        // button.
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }

        vpnType = settings.prefs.getString("VpnType", "xd_sh");


        // The protocol can be changed only while nothing is connecting or connected; otherwise the
        // toast is shown and the button matching the stored VpnType is checked again, so the pref
        // and the radio group stay in step.
        vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (!isVpnConnecting() && !isVpnConnected() && !VpnStatus.isConnectedOrConnecting()) {

                    settings.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = settings.prefs.getString("VpnType", "xd_sh");
                } else {
                    Toast.makeText(getApplicationContext(), settings.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                    if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                        vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                    } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                        vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                    } else {
                        vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                    }
                }
            }
        });

        //Toast
        toastLayout = findViewById(R.id.xd_toast);//This initiate toast


        toastLayout.setOnClickListener(this::onToastClick);//hide toast on click

        //elements click


        findViewById(R.id.Connection_VPN_Manager).setOnClickListener(this::onConnectButtonClick);//This is connect/disconnect


        // Auth failure, connection close and unknown state are all handled alike by
        // onVpnConnectClose, which stops every backend.
        setVpnStateListener(new VpnBaseActivity.VpnStateListener() {
            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                onVpnConnectClose();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");

                onVpnConnectClose();

            }

            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                onVpnConnectClose();

            }

            @Override
            public void onConnecting() {
                // Repeated connecting callbacks would otherwise restart the icon rotation and
                // rewrite the status text each time.
                if (!vpnState.equals("connecting")) {
                    showConnectingUi();
                }
            }

            @Override
            public void onConnected() {//when connected to vpn service
                onVpnConnected();

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onReconnecting() {

            }


        });


        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(this::onCloseCustomAdsClick);


        findViewById(R.id.linearLayoutLanguage).setOnClickListener(this::onLanguageClick);

        findViewById(R.id.linearMenu).setOnClickListener(this::onMenuClick);


        // AndroidNetworking sends the initialize and err_ip posts through this client, so each
        // phase of those requests gives up after 5 s.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.writeTimeout(5, TimeUnit.SECONDS);
        AndroidNetworking.initialize(this, builder.build());

        // The country result becomes the withAds flag of initializeAfterAdCheck, which starts the
        // initialize request; a failed check passes false.
        checkCountry(this, this::initializeAfterAdCheck);
        // The update check and the rules dialog run alongside the splash screen rather than after
        // it.
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        checkAppUpdate();
        showRulesDialog();


        // These listeners are registered for the whole SDK, so callbacks can arrive for placements
        // requested from other screens or after this activity is gone, hence the isActive checks.
        Rewarded.setRewardedListener(new RewardedListener() {

            @Override
            public void onAvailable(@NonNull String placementId) {
                // Callbacks that come after onDestroy return before touching dialogs or toasts.
                if (!isActive)
                    return;

                Log.e("------>", "FairBid onAvailable [RW]");
                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onAvailable", Toast.LENGTH_SHORT).show();

                Rewarded.getImpressionData(placementId);

                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    showRewardedAd();
                }

                showRewardedAd();
                Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads are finished"), Toast.LENGTH_LONG).show();
                // An ad arrived, so the onRewardTimeout posted by onRewardClick is cancelled and
                // the loading bar is hidden.
                rewardHandler.removeCallbacksAndMessages(null);
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                }


            }


            @Override
            public void onUnavailable(@NonNull String placementId) {
                if (!isActive)
                    return;
                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onUnavailable", Toast.LENGTH_SHORT).show();

                // No fill: the pending timeout is cancelled and the dialog turns into a retry
                // state with the OK button enabled again.
                rewardHandler.removeCallbacksAndMessages(null);
                Log.e("------>", "FairBid onUnavailable [RW]");

                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardOkButton.setEnabled(true);
                    rewardOkButton.setAlpha(1f);
                    rewardOkButton.setText(settings.translate("Try Again"));
                    rewardTitleText.setText(settings.translate("Ads Not Found - Try Again"));
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);

                }


            }

            @Override
            public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow [RW]");

            }

            @Override
            public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure [RW]");
                if (!isActive)
                    return;
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardOkButton.setEnabled(true);
                    rewardOkButton.setAlpha(1f);
                    rewardOkButton.setText(settings.translate("Try Again"));
                    rewardTitleText.setText(settings.translate("Ads Not Found - Try Again"));

                }

            }

            @Override
            public void onClick(@NonNull String placementId) {

            }

            @Override
            public void onHide(@NonNull String placementId) {
                Log.e("------>", "FairBid onHide [RW]");

            }

            @Override
            public void onCompletion(@NonNull String placementId, boolean userRewarded) {
                if (!isActive)
                    return;
                // The ad closed before its reward was granted, so the dialog is put back into a
                // retry state and stays open.
                if (!userRewarded) {
                    rewardOkButton.setEnabled(true);
                    rewardOkButton.setAlpha(1f);
                    rewardOkButton.setText(settings.translate("Try Again"));
                    rewardTitleText.setText(settings.translate("Error - You must wait until end ADS"));
                    rewardStatusImage.setImageResource(R.drawable.disconnect_icon_alert);
                    Toast.makeText(getApplicationContext(), settings.translate("Error - You must wait until end ADS"), Toast.LENGTH_LONG).show();
                    return;
                }

                Log.e("------>", "FairBid onCompletion [RW]");
                Toast.makeText(getApplicationContext(), settings.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();

                // On a granted reward the OK button disappears and the dialog becomes cancelable,
                // so the user can close it with the relabelled button or by back.
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardOkButton.setVisibility(View.GONE);
                    rewardDialog.setCancelable(true);
                    Button bt_no = rewardDialog.findViewById(R.id.bt_no);
                    bt_no.setText(settings.translate("Close"));
                    rewardTitleText.setText(settings.translate("SUCCESS - Your Speed Increased"));
                    rewardStatusImage.setImageResource(R.drawable.tick);

                }


            }

            @Override
            public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
                Log.e("------>", "FairBid onRequestStart [RW]");

            }
        });


        // Interstitial callbacks drive the pending wait: onShow shortens it and onHide ends splash
        // mode.
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAvailable(@NonNull String placementId) {
                Log.e("------>", "FairBid onAvailable");
                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onAvailable", Toast.LENGTH_SHORT).show();

                Interstitial.getImpressionData(placementId);

                // With Max_Show_Ads on (the default) a loaded interstitial is shown straight away;
                // showFullAds(0) tries all three ad types in turn.
                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    showFullAds(0);
                }

                Log.e("==============>", pendingRunnable + " | " + pendingHandlers + " | " + pendingAdType);
            }

            @Override
            public void onUnavailable(@NonNull String placementId) {
                Log.e("------>", "FairBid onUnavailable");
                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onUnavailable", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow");
                adShowing = true;
                Log.e("==============>", pendingRunnable + " | " + pendingHandlers + " | " + pendingAdType);
                // progressRunning=false makes the progress runnable jump to 100% on its next tick,
                // and scheduleResumePending runs the pending action 2 s later instead of waiting
                // out the full delay.
                if (pendingRunnable != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    progressRunning = false;
                    scheduleResumePending();
                }
            }

            @Override
            public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure");
            }

            @Override
            public void onHide(@NonNull String placementId) {
                Log.e("------>", "FairBid onHide");
                adShowing = false;
                // In splash mode the VPN was started during the splash screen, so it is stopped as
                // soon as the ad closes.
                if (splashVpnMode) {
                    splashVpnMode = false;
                    stopVpn();
                }

            }

            @Override
            public void onClick(@NonNull String placementId) {
                Log.e("------>", "FairBid onClick");
            }

            @Override
            public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
                Log.e("------>", "FairBid onRequestStart");

            }
        });

    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 124 is the request code passed by startAppUpdate; a cancel restarts the flow only when
        // updateRequired is set, while any result other than OK or cancel restarts it
        // unconditionally.
        if (requestCode == 124) {//for update apk
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (updateRequired) {
                    checkAppUpdate();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                checkAppUpdate();
            }
        }
        // 70 and 71 come from prepareVpn, which also calls this method directly with RESULT_OK
        // when the VPN permission is already granted, so both paths start the backend here.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 70://openvpn
                    VPNLaunchHelper.startOpenVpn(getProfile(), this);
                    break;

                case 71://ray vpn
                    Utils.INSTANCE.startVServiceFromToggle(this);

                    break;
            }


        }
    }


    @Override
    public void onBackPressed() {
        // A second back press within 2 s finishes the activity; resetBackPressed clears the flag
        // when the window ends.
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(this::resetBackPressed, 2000);

    }


    @Override
    protected void onDestroy() {
        // isActive drops first so ad and VPN callbacks arriving during teardown return early.
        isActive = false;
        lifecycleState = "pause";
        Log.e("========>", "onDestroy");

        ActivityTracker.unregister(this);
        unbindVpnService();


        // Dismissing a dialog whose window is being torn down can throw, so each dismissal is
        // wrapped on its own.
        try {
            if (connectionDialog != null && connectionDialog.isShowing())
                connectionDialog.dismiss();
        } catch (Exception e) {

        }

        try {
            if (disconnectDialog != null && disconnectDialog.isShowing())
                disconnectDialog.dismiss();
        } catch (Exception e) {

        }

        // Clearing the pending fields means a late interstitial onShow has nothing to re-post;
        // runnables already posted to handlers remain queued.
        try {
            pendingRunnable = null;
            pendingHandlers = new ArrayList<>();
            pendingAdType = null;

        } catch (Exception e) {

        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marked at once so ping callbacks arriving from now on abort the connection attempt.
        lifecycleState = "pause";

        // The checks wait 1.5 s, and onPauseDelayed does nothing if onResume has set "resume"
        // again in the meantime, so a short pause causes no teardown.
        new Handler().postDelayed(this::onPauseDelayed, 1500);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 is the notification permission request from onNotificationContinueClick; denials are
        // counted, and at two or more the next attempt opens the system notification settings
        // instead of asking again.
        if (requestCode == 112) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            } else {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;
        Log.e("========>", "onResume");
        lifecycleState = "resume";

        // A disconnect that timed out while paused left reconnectOnResume set, so it is finished 2
        // s after coming back.
        if (reconnectOnResume) {

            new Handler().postDelayed(this::reconnectAfterResume, 2000);
        }
        // The backend state may have changed while the activity was in the background, so the UI
        // is rebuilt from it rather than from vpnState.
        if (isVpnConnected()) {
            showConnectedUi();
        } else {
            if (isVpnConnecting()) {
                showConnectingUi();
            } else {
                setDisconnected();
            }
        }

        // The resume that follows onCreate counts too; on the tenth resume restartApp ends the
        // process.
        resumeCount++;
        if (resumeCount >= maxResumeCount) {
            restartApp();
        }
        // Show_Ads_OnResume comes from the initialize reply and defaults to off.
        if (settings.prefs.getBoolean("Show_Ads_OnResume", false)) {
            showFullAds(0);
        }


    }


    /**
     * Shown until accepted; both buttons store acceptance, but cancelling with back or a tap
     * outside does not, so the dialog returns on the next launch.
     */
    private void showRulesDialog() {
        if (settings.prefs.getBoolean("accept_rules", false)) {
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rules);
        dialog.setCancelable(true);

        ImageView close_dialog = dialog.findViewById(R.id.close_dialog);
        Button bt_submit = dialog.findViewById(R.id.BTN_submit);

        // The close icon and the submit button both record acceptance.
        close_dialog.setOnClickListener(view -> onAcceptRulesClick(dialog, view));
        bt_submit.setOnClickListener(view -> onAcceptRulesSubmitClick(dialog, view));


        // Lets links inside the rules text be tapped; a missing or differently typed view is
        // ignored.
        try {
            ((TextView) dialog.findViewById(R.id.accept_rules)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {

        }


        // design_bottom_sheet is the Material container inside the dialog; expanding it shows the
        // whole text without dragging.
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        dialog.show();

    }

    private void onAcceptRulesClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        settings.editor.putBoolean("accept_rules", true).apply();
    }

    private void onAcceptRulesSubmitClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        settings.editor.putBoolean("accept_rules", true).apply();
    }


    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Decrypts the server's ray_config in two layers, first CryptoUtils.decrypt with strings built
     * from Secrets and then decryptConfig, and replaces the ray server list with the result. A
     * failure in the second layer restarts the process.
     */
    private void importRayConfig(String data) {
        Secrets key = new Secrets();

        // The first and third arguments are each three Secrets values joined with dots, and every
        // getter receives the same decoded argument.
        String encrypted = CryptoUtils.decrypt(key.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + key.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + key.get294ef20e05970de0c3cecab7e7456f65(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), data,

                key.getfb39e04e45558c0481b428be4277f04c(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + key.getf592b0b72720d22def62f7f174831e74(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + key.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));

        // restartApp ends the process, so the return below only matters if the restart does not
        // take effect.
        try {
            data = decryptConfig(encrypted);
        } catch (Exception e) {

            getInstance().restartApp();
            return;
        }

        // The list is emptied first so that the imported batch is the only ray server.
        mainViewModel.remove_all_server();


        final String subid = mainViewModel.getSubscriptionId();
        AngConfigManager manager = AngConfigManager.INSTANCE;

        // When the raw text imports nothing it is passed through Utils.decode and imported again;
        // a second zero shows the failure toast and leaves the list empty.
        int count = manager.importBatchConfig(data, subid, true);
        if (count <= 0) {
            count = manager.importBatchConfig(Utils.INSTANCE.decode(data), subid, true);
        }
        if (count > 0) {
            mainViewModel.reloadServerList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_failure, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Maps the checked radio id to a protocol key; any id other than the shell and ray buttons
     * maps to "xd_tunnel".
     */
    private String getSelectedVpnType(RadioGroup group) {
        RadioButton btn = findViewById(group.getCheckedRadioButtonId());
        if (btn.getId() == R.id.XD_SH_RadioBtn) {
            return "xd_sh";
        } else if (btn.getId() == R.id.XD_RAY_RadioBtn) {
            return "xd_ray";
        } else {
            return "xd_tunnel";
        }
    }

    /**
     * Finishing and starting a fresh instance runs onCreate again, which redoes the connectivity
     * check and the initialize request with the current network.
     */
    private void onRetryVpnClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    private void onRestartWifiClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Polls every 2.5 s while vpnState is "connecting". The first tick records the start; a later
     * tick at least 20 s after it stops all backends, shows a warning and reports the server as
     * "err_ip". With ticks at 2.5, 5, … s, the start is 2.5 s and the timeout fires at the 22.5 s
     * tick.
     */
    private void checkConnectingTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vpnState.equals("connecting")) {
                    // startVpnService nulls the start just before arming this loop, so the first
                    // tick sets the time.
                    if (connectingStartTime == null) {
                        connectingStartTime = new Date();
                    } else {
                        // getSecondsBetween truncates, so 19,999 ms counts as 19 s and does not
                        // yet time out.
                        int seconds = getSecondsBetween(connectingStartTime, new Date());
                        if (seconds >= 20) {


                            stopVpn();

                            try {
                                XD_TUNNEL.getInstance().stopTunnel();
                            } catch (Exception ignored) {

                            }

                            setDisconnected();
                            showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                            connectingStartTime = null;
                            // The report domain is picked from the start of the normal list;
                            // getNextDomain still uses the VPN list if a VPN network remains up.
                            normalDomainIndex = 0;
                            try {

                                String domain = getNextDomain();
                                // Fire-and-forget report at low priority; both callbacks are empty
                                // and an exception, such as a null domain once the six-domain
                                // budget is used, is swallowed.
                                AndroidNetworking.post(domain).addBodyParameter("auth", createAuthToken()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", serverIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                                    @Override
                                    public void onResponse(String body) {
                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                    }
                                });
                            } catch (Exception ignored) {
                            }


                        }
                    }


                    // Re-armed on every connecting tick, including the one that timed out; the
                    // next tick finds the state no longer "connecting" and stops.
                    checkConnectingTimeout();
                }

            }
        }, 2500);
    }

    /**
     * The three ad-type tags map to unit ids saved from the initialize reply ("null" until then);
     * any other string is passed through unchanged as a unit id.
     */
    private String getFullAdUnitId(String adType) {

        if (adType.equals("Full_Bc")) {
            return settings.prefs.getString("FairBidUnitId_bc", "null");
        } else if (adType.equals("Full_Ac")) {
            return settings.prefs.getString("FairBidUnitId_ac", "null");
        } else if (adType.equals("Full_Dc")) {
            return settings.prefs.getString("FairBidUnitId_dc", "null");
        } else {
            return adType;
        }

    }

    /**
     * The message is passed through translate first, so a server text that matches a translation
     * key is shown localized.
     */
    private void showMessageDialog(String message) {
        final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_mini);


        TextView TXT_content = dialog.findViewById(R.id.TXT_content);


        TXT_content.setText(settings.translate(message));

        settings.translateViews(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    /**
     * Ignored once the activity is no longer active; otherwise showFullAdDelayed posts the show
     * after delay ms on the UI thread.
     */
    public void scheduleFullAd(int delay, String adType) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showFullAdDelayed(adType, delay));
    }

    /**
     * After delay ms, requestAllFullAds tries the Full_Ac, Full_Bc and Full_Dc units at 0, 250 and
     * 500 ms; showFullAd skips Ac and Dc when their flags are off. Callers pass the wait minus
     * 1000 so a loaded ad appears about 1 s before the wait ends.
     */
    public void showFullAds(int delay) {
        runOnUiThread(() -> scheduleFullAdsDelayed(delay));
    }

    /**
     * Dismissing runs the connection dialog's dismiss listener, which may open the rate or reward
     * dialog, and the pending fields are cleared so a later ad cannot re-run this.
     */
    private void finishConnectionDialog() {
        connectionDialog.dismiss();
        if (isVpnConnected()) {
            showToast("success", 5000, settings.translate("CONNECTED"), settings.translate("Connected WorldWide"));
        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Caps a splash-mode VPN at 120 s for the case where no interstitial hides to end it.
     */
    private void scheduleSplashTimeout() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashVpnMode) {
                    splashVpnMode = false;
                    stopVpn();
                }
            }
        }, 120000);

    }

    /**
     * Acts only while the title still reads the translated "Loading", i.e. no availability
     * callback has changed it; the dialog is then closed, and a show is attempted afterwards in
     * either case.
     */
    private void onRewardTimeout() {

        if (rewardDialog != null && rewardDialog.isShowing() && rewardTitleText != null && rewardTitleText.getText().toString().equals(settings.translate("Loading"))) {


            rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), settings.translate("Ads Not Found - Try Again Later"), Toast.LENGTH_LONG).show();
            try {
                rewardDialog.dismiss();
            } catch (Exception e) {

            }
        }
        showRewardedAd();

    }

    /**
     * The unit id defaults to "null" before initialize has stored one; an exception from the SDK
     * is swallowed so a tap or callback cannot crash the screen.
     */
    public void showRewardedAd() {
        if (debug)
            Toast.makeText(getApplicationContext(), "WIN: FairBid[RW]", Toast.LENGTH_SHORT).show();
        try {
            Rewarded.show(settings.prefs.getString("FairBidUnitId_reward", "null"), this);
        } catch (Exception ignored) {
        }


    }

    /**
     * The 2 s delay leaves the interstitial on screen before the pending action, such as finishing
     * the connection dialog, runs behind it.
     */
    private void scheduleResumePending() {
        new Handler().postDelayed(MainActivity.this::runPendingActions, 2000);
    }

    /**
     * Built and translated first, then shown only if the activity is still alive, since showing a
     * dialog on a finishing or destroyed activity fails.
     */
    private void showRateDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);

        ScaleRatingBar ratingBar = dialog.findViewById(R.id.ratingBar);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.close_dialog).setOnClickListener(view -> dismissDialogOnClick(dialog, view));
        final AppCompatButton bt_send_review = dialog.findViewById(R.id.bt_send_review);


        bt_send_review.setOnClickListener(view -> onRateSubmitClick(ratingBar, dialog, view));

        settings.translateViews(dialog.findViewById(R.id.parent));

        // The checks come after the views are set up but before show, which is the call that needs
        // a live window.
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }

        try {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception ignored) {

        }


    }

    private static void dismissDialogOnClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * A rating above 4 stores "rate", which stops later rate prompts from the connection dialog,
     * and opens the store page; 0 means no star was picked, and anything between thanks the user
     * and closes.
     */
    private void onRateSubmitClick(ScaleRatingBar ratingBar, BottomSheetDialog dialog, View view) {
        if (ratingBar.getRating() > 4f) {
            settings.editor.putBoolean("rate", true).apply();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (ratingBar.getRating() == 0f) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    private void requestRewardDialog() {
        runOnUiThread(this::showRewardDialog);
    }

    /**
     * Builds the non-cancelable reward dialog; it returns without showing when no reward unit id
     * has been stored, and starts FairBid first if it has not been initialized.
     */
    private void showRewardDialog() {

        try {

            // "empty" and "null" are the stored defaults, so the dialog appears only after
            // initialize has written a real reward unit id.
            if ((settings.prefs.getString("FairBidUnitId_reward", "empty").equals("empty") || settings.prefs.getString("FairBidUnitId_reward", "null").equals("null"))) {
                return;
            }

            // The callback does nothing; the request itself is made later by onRewardClick.
            if (!fairBidInitialized) {

                initFairBid(result -> showRewardedAdCallback(result));
            }

            rewardDialog = new BottomSheetDialog(this, R.style.SheetDialog);
            rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rewardDialog.setContentView(R.layout.dialog_reward);
            rewardDialog.setCancelable(false);


            rewardTitleText = rewardDialog.findViewById(R.id.del_title_txt);

            rewardStatusImage = rewardDialog.findViewById(R.id.status_alert);

            rewardOkButton = rewardDialog.findViewById(R.id.bt_ok);
            rewardCancelButton = rewardDialog.findViewById(R.id.bt_no);

            rewardCancelButton.setOnClickListener(view -> onRewardCancelClick(view));
            rewardOkButton.setOnClickListener(view -> onRewardClick(view));

            settings.translateViews(rewardDialog.findViewById(R.id.parent));

            if (rewardDialog != null && !rewardDialog.isShowing()) {
                rewardDialog.show();
            }
        } catch (Exception ignored) {

        }


    }

    /**
     * The OK button is dimmed while the ad loads. A ready ad is shown at once; otherwise a timeout
     * and a progress bar of the same length are started (default 60,000 ms), the title changes to
     * the loading text and a rewarded request is sent.
     */
    private void onRewardClick(View view) {


        rewardOkButton.setEnabled(false);
        rewardOkButton.setAlpha(0.5f);


        // Checking availability first avoids a new request and timeout when an ad is already
        // cached.
        if (Rewarded.isAvailable(settings.prefs.getString("FairBidUnitId_reward", "null"))) {
            Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
            showRewardedAd();
            return;
        }

        // onRewardTimeout compares the title with the translated "Loading", so the title must be
        // set before the timeout can fire.
        rewardHandler.postDelayed(this::onRewardTimeout, settings.prefs.getInt("time_wait_progress_new_rw", 60000));
        rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);//show progress ads
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_rw", 60000), rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);

        rewardTitleText.setText(settings.translate("Loading"));

        if (settings.prefs.getBoolean("enable_FairBid_reward", true)) {
            Log.e("------>", "FairBid REQUEST Reward");

            try {
                // Auto requesting is turned off so the SDK loads a rewarded ad only on this
                // explicit request.
                Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
            } catch (Exception ignored) {
            }

            Rewarded.request(settings.prefs.getString("FairBidUnitId_reward", "null"));

        }
    }

    private void onRewardCancelClick(View view) {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
    }


    /**
     * Picks a random entry of server_list, decrypts its data_tunnel, then pings it. The index is
     * uniform over 0..length-1. If the decrypted data has no entry for getServerVpnType(), the
     * draw counts as an attempt and the method calls itself to draw again. Once pingAttempts
     * reaches maxPingAttempts (10), applyConfig(null) restarts the process.
     */
    private void fetchConfig() {
        Log.e("=====>", "Getting Config ...");


        // The button stays disabled until applyConfig re-enables it 2 s after starting, or until a
        // ping callback aborts.
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        JSONObject servers = new JSONObject();
        try {
            // An empty or malformed server_list throws JSONException, which ends in
            // applyConfig(null) and a process restart.
            JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));

            // connectVpn returns before searching when the list is missing or empty, so on that
            // path nextInt gets a bound of at least 1.
            int random = new Random().nextInt(serverList.length());

            JSONObject server = serverList.getJSONObject(random);

            // A missing field in the chosen server throws JSONException and leads to the restart
            // path at the end.
            servers.put("config", server.getString("config"));
            servers.put("ray_config", server.getString("ray_config"));
            servers.put("ray_config_options", server.getJSONObject("ray_config_options"));
            servers.put("ip", server.getString("ip"));

            boolean anyEnabled = settings.prefs.getBoolean("global_enable_xd_tunnel", true) || settings.prefs.getBoolean("global_enable_xd_sh", true) || settings.prefs.getBoolean("global_enable_xd_ray", true);

            if (anyEnabled && vpnType.equals("xd_sh") || vpnType.equals("xd_tunnel") || vpnType.equals("xd_ray")) {

                // data_tunnel is decrypted twice, first by CryptoUtils.decrypt with
                // Secrets-derived strings, then by decryptConfig; the resulting JSON is keyed by
                // protocol, and each entry carries "CheckPing" and "host_ping".
                JSONObject data = new JSONObject(decryptConfig(CryptoUtils.decrypt(
                        settings.secrets.get4c0a51c7cda8932593d21e274efd1dff(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                                + "."
                                + settings.secrets.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                                + "."
                                + settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                        server.getString("data_tunnel"),
                        settings.secrets.get5c61c34891ec5879f6d658a16cf14e99(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                                + "."
                                + settings.secrets.get92a03cf1fe62000e7ec664610003135c(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                                + "."
                                + settings.secrets.getfe85113606297a309881305f512359e7(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")))));
                if (!data.has(getServerVpnType())) {
                    // A server without this protocol counts as a config tried. At maxPingAttempts
                    // the method goes on to the give-up branch below instead of drawing again.
                    if (++pingAttempts < maxPingAttempts) {
                        fetchConfig();


                        return;
                    }
                } else {


                    Log.e("----->", "FIND CONFIG");
                }


                // Any exception in this block, such as a missing CheckPing key, draws a new server
                // without counting an attempt.
                try {

                    if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                        Log.e("====>", "ping");
                        Log.e("====>", server.getString("ip"));
                        // Reached when a protocol-less draw or a failed probe brought the count to
                        // 10; the counter is reset and applyConfig(null) restarts the process.
                        if (pingAttempts >= maxPingAttempts) {
                            pingAttempts = 0;

                            statusText.setText(settings.translate("Try Again"));
                            applyConfig(null);


                        } else {
                            settings.editor.putString("data_tunnel", server.getString("data_tunnel")).apply();
                            // ping_type comes from the initialize reply; "http" fetches a URL
                            // built from host_ping, any other value runs the system ping binary.
                            if (settings.prefs.getString("ping_type", "http").equals("http")) {
                                pingHttpAsync(servers, data, data.getJSONObject(getServerVpnType()).getBoolean("CheckPing"));
                            } else {
                                pingSocketAsync(servers, data, data.getJSONObject(getServerVpnType()).getBoolean("CheckPing"));
                            }


                        }

                    } else {

                        applyConfig(servers);

                    }

                } catch (Exception e) {
                    Log.e("===========>", "ERROR::::::::::::::" + e);

                    fetchConfig();


                }

            } else {

                applyConfig(servers);

            }


        } catch (JSONException e) {
            e.printStackTrace();
            applyConfig(null);
        }


    }


    /**
     * A null argument restarts the process. Otherwise it loads the OpenVPN config, refills the
     * multi-process store, imports the ray config, sets profile fields and the server ip, then
     * starts the backend. An exception in any of those steps is logged and the start still
     * proceeds with whatever was applied.
     */
    private void applyConfig(JSONObject servers) {


        // null is how fetchConfig signals an unreadable server list or an exhausted search.
        if (servers == null) {

            restartApp();
            return;
        }
        // Re-enables the connect button 2 s after the start, so a second tap cannot launch a
        // second start at once.
        new Handler().postDelayed(this::enableConnectionButton, 2000);
        try {


            loadConfig(servers.getString("config"));
            // Cleared before writing so keys from a previously chosen server do not remain.
            settingsStore.clearAll();

            Iterator<String> keys = servers.getJSONObject("ray_config_options").keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {

                    // Android's org.json getString returns the text form of numbers and booleans,
                    // so every value is stored as a string.
                    String value = servers.getJSONObject("ray_config_options").getString(key);
                    settingsStore.encode(key, value);

                } catch (JSONException ignored) {
                }
            }

            // Importing the ray config after the store is refilled keeps the options and the
            // server list from the same server.
            importRayConfig(servers.getString("ray_config"));


            getProfile().c0 = true;
            getProfile().L = false;
            getProfile().mName = getString(R.string.app_name);


            // Both block flags come from the initialize reply; without one, IPv4 stays allowed and
            // IPv6 is blocked.
            getProfile().mBlockIPV4 = settings.prefs.getBoolean("mXDBlockIPV4", false);

            getProfile().mBlockIPV6 = settings.prefs.getBoolean("mXDBlockIPV6", true);

            // showConnectionDialog later stores serverIp as "real_ip", and it is sent in "err_ip"
            // reports.
            serverIp = servers.getString("ip");
            Log.e("=======>", serverIp);

        } catch (Exception e) {
            Log.e("=======>", "" + e);
        }


        // vibrate does nothing while the splash-mode VPN is starting.
        vibrateOnUi();
        startVpnService();

        showConnectingUi();


    }

    /**
     * Whole seconds from start to end, truncated; a null start returns 900 (15 × 60), so a caller
     * sees a long elapsed time rather than zero.
     */
    public static int getSecondsBetween(Date start, Date end) {

        if (start == null) {
            return 15 * 60;
        }
        long millis = end.getTime() - start.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(millis);

    }

    /**
     * Socket path when the server's CheckPing is false. Like the other probe callbacks, it starts
     * the VPN only while the app is resumed; otherwise it re-enables the button, stops all
     * backends and dismisses the connection dialog.
     */
    private void onPingDoneNoCheck(JSONObject servers) {
        statusText.setText(settings.translate(vpnState));
        // lifecycleState turns "pause" in onPause, so leaving the app during the search cancels
        // instead of connecting in the background.
        if (!lifecycleState.equals("resume")) {


            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }

            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }

        applyConfig(servers);
    }

    /**
     * Socket path after ping exited with 0; same abort-if-paused rule, then applyConfig with the
     * probed server.
     */
    private void onPingSuccess(JSONObject servers) {
        statusText.setText(settings.translate(vpnState));
        if (!lifecycleState.equals("resume")) {

            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }

        applyConfig(servers);
    }

    /**
     * Failed or aborted socket ping. When resumed, the attempt is counted before a new draw; at
     * the tenth failure fetchConfig finds the count at 10 and restarts the process.
     */
    private void onPingError() {


        Log.e("===========>", "Error Ping - Getting new Config");
        if (!lifecycleState.equals("resume")) {

            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }
            Log.e("===========>", "Disconnected Because Closed APP");


            return;
        }
        // The count must rise before fetchConfig runs, since that is where the limit is checked.
        pingAttempts++;
        fetchConfig();


    }

    /**
     * HTTP path when CheckPing is false; when resumed it starts the VPN like the other success
     * callbacks.
     */
    private void onClosedAppDisconnect(JSONObject servers) {
        statusText.setText(settings.translate(vpnState));
        Log.e("===========>", "Disconnected Because Closed APP");

        if (!lifecycleState.equals("resume")) {


            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }


            return;
        }

        applyConfig(servers);

    }

    /**
     * HTTP probe succeeded; the same abort-if-paused rule applies before applyConfig.
     */
    private void onHttpPingSuccess(JSONObject servers) {
        statusText.setText(settings.translate(vpnState));
        if (!lifecycleState.equals("resume")) {

            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }

        applyConfig(servers);
    }

    /**
     * HTTP probe failed; counts an attempt and draws again, or aborts when the app is paused.
     */
    private void onHttpPingErrorRetry() {
        Log.e("===========>", "Error Ping - Getting new Config");
        if (!lifecycleState.equals("resume")) {

            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            try {
                connectionDialog.dismiss();
            } catch (Exception e) {

            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        pingAttempts++;
        fetchConfig();
    }

    /**
     * Volley delivers responses on the main thread; the success resets the attempt counter so a
     * later search starts at 1/10.
     */
    private void onHttpPingOk(JSONObject servers, String response) {
        pingAttempts = 0;
        Log.e("===========>", "Success Ping [http]");
        runOnUiThread(() -> onHttpPingSuccess(servers));
    }

    /**
     * Any Volley error, a timeout included, counts as a failed probe.
     */
    private void onHttpPingError(VolleyError error) {
        Log.e("000000000000000000>", error + ":");
        runOnUiThread(this::onHttpPingErrorRetry);
    }


    /**
     * Builds the disconnect confirmation sheet fresh on each call; the full-width layout
     * parameters are applied once the window is shown.
     */
    private void showDisconnectDialog() {
        disconnectDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_disconnec_ask);
        disconnectDialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(disconnectDialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;


        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(this::onDisconnectCancelClick);
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(this::onDisconnectConfirmClick);
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(this::onDisconnectDeclineClick);

        settings.translateViews(disconnectDialog.findViewById(R.id.parent));


        // Showing first means getWindow() returns the window that is actually displayed when the
        // width is set.
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(layoutParams);

    }

    private void onDisconnectCancelClick(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Ends a disconnect wait. While resumed, all backends stop and the dialog closes; when paused,
     * only reconnectOnResume is set and onResume finishes the job. Either way the pending fields
     * are cleared.
     */
    private void onDisconnectTimeout() {
        if (lifecycleState.equals("resume")) {

            reconnectOnResume = false;


            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }
            setDisconnected();
            disconnectDialog.dismiss();
        } else {
            reconnectOnResume = true;

        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    private void onDisconnectDeclineClick(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Only acts while connected. It requests the Full_Dc ad, schedules the disconnect after
     * time_wait_progress_new_dc (default 60,000 ms), registers the wait as pending, locks the
     * dialog and shows a progress bar over the same time.
     */
    private void onDisconnectConfirmClick(View view) {

        if (isVpnConnected()) {
            requestFullAd("Full_Dc");

            Handler disconnectHandler = new Handler();
            Runnable disconnectRunnable = MainActivity.this::onDisconnectTimeout;
            // With the default wait, disconnecting happens at 60 s, or about 2 s after an
            // interstitial shows, whichever comes first.
            disconnectHandler.postDelayed(disconnectRunnable, settings.prefs.getInt("time_wait_progress_new_dc", 60000));
            // Trying the ads 1 s before the wait ends (59 s by default) gives a loaded ad the
            // chance to appear before the disconnect.
            showFullAds(settings.prefs.getInt("time_wait_progress_new_dc", 60000) - 1000);
            pendingRunnable = disconnectRunnable;
            pendingHandlers.add(disconnectHandler);
            pendingAdType = "Full_Dc";
            disconnectDialog.setCancelable(false);


            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            TextView title_txt = disconnectDialog.findViewById(R.id.del_title_txt);

            title_txt.setText(settings.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);

            startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_dc", 60000), disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);


        }

    }

    private void requestDisconnectDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(MainActivity.this::showDisconnectDialog);

    }

    public void requestConnectionDialog() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(this::showConnectionDialog);
    }

    /**
     * Posted 10 s after the dialog opens, giving the user a way out of a connection that stalls.
     */
    private void showCloseButton() {
        connectionDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }

    /**
     * Removing all callbacks on this dialog's handler drops both the close-button reveal and the
     * finish runnable that onConnectionVerified posted.
     */
    private void onConnectionDialogClose(Handler handler, View view) {
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception e) {

        }
        handler.removeCallbacksAndMessages(null);
        connectionDialog.dismiss();
    }

    /**
     * Replaces any open connection dialog with a non-cancelable one, registers
     * finishConnectionDialog as the pending action on a new handler, saves the server ip and
     * starts the progress bar. After an optional real-connection check, onConnectionVerified
     * schedules the finish or the failure path tears everything down.
     */
    private void showConnectionDialog() {
        if (isFinishing()) {
            return;
        }
        try {
            if (connectionDialog != null && connectionDialog.isShowing()) {
                connectionDialog.dismiss();
            }
        } catch (Exception e) {

        }
        connectionDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        connectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionDialog.setContentView(R.layout.connection_checker_dialog_bottom);
        connectionDialog.setCancelable(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(connectionDialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // The same handler carries the close-button reveal and, later, the finish runnable, so one
        // removeCallbacksAndMessages clears both.
        Handler handler = new Handler();
        handler.postDelayed(this::showCloseButton, 10000);
        Runnable finishRunnable = this::finishConnectionDialog;
        pendingRunnable = finishRunnable;
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
        // Saved as "real_ip" when the dialog opens, before the connection is verified.
        settings.editor.putString("real_ip", serverIp).apply();

        connectionDialog.findViewById(R.id.close_dialog).setOnClickListener(view -> onConnectionDialogClose(handler, view));
        // Any dismissal with a live VPN network counts as a successful connect and leads to either
        // the rate dialog or the reward dialog.
        connectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (isVpnConnected() && isVpnNetworkActive()) {
                    settings.editor.putInt("open_app", settings.prefs.getInt("open_app", 0) + 1).apply();
                    // Even counts prompt for a rating until "rate" is stored, e.g. the 2nd and 4th
                    // connects, unless show_rate_dialog is off; every other connect goes to the
                    // reward dialog.
                    if (settings.prefs.getInt("open_app", 0) % 2 == 0 && !settings.prefs.getBoolean("rate", false)) {
                        if (settings.prefs.getBoolean("show_rate_dialog", true)) {
                            showRateDialog();
                        } else {
                            requestRewardDialog();
                        }
                    } else {
                        requestRewardDialog();
                    }
                }
            }
        });

        settings.translateViews(connectionDialog.findViewById(R.id.parent));
        connectionDialog.show();
        connectionDialog.getWindow().setAttributes(layoutParams);
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_ac", 60000), connectionDialog.findViewById(R.id.custom_progressbar), connectionDialog, true);

        // Success only schedules the end of the wait; the dialog stays open until that runs.
        Runnable onSuccess = () -> onConnectionVerified(handler, finishRunnable);
        // Same teardown and err_ip report as the connecting timeout, followed by closing the
        // dialog.
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> connection error", Toast.LENGTH_SHORT).show();
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception ignored) {

                }
                setDisconnected();
                showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                connectingStartTime = null;
                normalDomainIndex = 0;
                try {
                    String domain = getNextDomain();
                    AndroidNetworking.post(domain).addBodyParameter("auth", createAuthToken()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", serverIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError anError) {
                        }

                        @Override
                        public void onResponse(String body) {
                        }
                    });
                } catch (Exception ignored) {
                }
                connectionDialog.dismiss();
            }
        };

        // When the server asks for it, a GET to the configured URL is sent through the new tunnel
        // 2 s after the dialog opens; otherwise success is assumed after 1 s.
        if (settings.prefs.getBoolean("check_connection_after_connect", false)) {
            new Handler().postDelayed(() -> checkRealConnection(onSuccess, onFailure), 2000);
        } else {
            progressHandler.postDelayed(onSuccess, 1000);
        }
    }

    /**
     * Requests the Full_Ac ad, posts the finish after time_wait_progress_new_ac (default 60,000
     * ms), tries ads 1 s earlier and re-registers the wait as pending.
     */
    private void onConnectionVerified(Handler handler, Runnable runnable) {
        if (debug)
            Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
        requestFullAd("Full_Ac");
        handler.postDelayed(runnable, settings.prefs.getInt("time_wait_progress_new_ac", 60000));
        showFullAds(settings.prefs.getInt("time_wait_progress_new_ac", 60000) - 1000);
        pendingRunnable = runnable;
        // The handler is added a second time; runPendingActions empties each listed handler before
        // posting, so the finish runnable still runs only once.
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
    }

    private void onConnectionCheckSuccess(Runnable onSuccess, String response) {
        progressHandler.post(onSuccess);
    }

    private void onConnectionCheckError(Runnable onFailure, VolleyError error) {
        progressHandler.post(onFailure);
        Log.e("000000000000000000>", error + ":");
    }

    /**
     * Timeout 5,000 ms with one retry and multiplier 1: Volley doubles the timeout for the retry,
     * so a dead tunnel reaches onFailure after about 5 + 10 = 15 s.
     */
    private void checkRealConnection(Runnable onSuccess, Runnable onFailure) {
        try {
            String url = settings.prefs.getString("url_connection_after_connect", "https://google.com");
            if (debug)
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            Request<String> stringRequest = new StringRequest(Request.Method.GET, url, response -> onConnectionCheckSuccess(onSuccess, response), error -> onConnectionCheckError(onFailure, error));
            // The GET goes through the device's default route, which is the tunnel at this point,
            // so it tests the connection as the user's apps would use it.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            progressHandler.post(onFailure);
        }
    }

    private void onShareMenuClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showShareOptions();
    }


    private void onPrivacyClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.prefs.getString("privacy_url", "https://google.com"))));
    }

    private void onNotificationMenuClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        showMessageDialog(settings.prefs.getString("notification", "please try again later"));
    }


    private void onLanguageClick(View view) {
        settings.showLanguageDialog();
    }

    private void onCloseCustomAdsClick(View view) {
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    /**
     * In "web" mode any successful response passes true and only a failure passes false; in the
     * other mode the body is read as a country code. The callback's value becomes the withAds
     * flag.
     */
    public void checkCountry(Context context, CountryCallback callback) {

        Request<String> stringRequest;

        if (settings.prefs.getString("country_check_condition", "web").equals("web")) {

            // The URLs and the mode come from the initialize reply of an earlier session; on first
            // launch the built-in defaults apply.
            stringRequest = new StringRequest(Request.Method.GET, settings.prefs.getString("country_check_url", "https://ipinfo.io"), result -> onCountryWebResult(callback, result), error -> onCountryWebFailure(callback, error));

        } else {

            stringRequest = new StringRequest(Request.Method.GET, settings.prefs.getString("country_check_url", "https://ipinfo.io/country"), result -> onCountryCodeResult(callback, result), error -> onCountryCodeFailure(callback, error));
        }
        // Caching is off so each launch asks the service again instead of reusing a stored answer.
        stringRequest.setShouldCache(false);
        int socketTimeout = 3000;
        // 3,000 ms with one retry at multiplier 1 means about 3 + 6 = 9 s before a failure is
        // reported.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    private void onMenuClick(View view) {
        showOptionsMenu();
    }

    private void showOptionsMenu() {
        final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_menu_dialog_bottom);
        dialog.setCancelable(true);

        dialog.findViewById(R.id.parent_notification).setOnClickListener(view -> onNotificationMenuClick(dialog, view));
        dialog.findViewById(R.id.parent_share).setOnClickListener(view -> onShareMenuClick(dialog, view));
        dialog.findViewById(R.id.parent_privacy).setOnClickListener(view -> onPrivacyClick(dialog, view));

        settings.translateViews(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    /**
     * Returns silently when the server list is missing, unparsable or empty. Otherwise it locks
     * the connect button, shows the connecting state and starts a fresh search 1 s later with the
     * attempt counter at zero.
     */
    public void connectVpn() {

        boolean no_servers = false;
        if (settings.prefs.getString("server_list", "").equals("")) {
            no_servers = true;
        } else {
            try {
                no_servers = new JSONArray(settings.prefs.getString("server_list", "")).length() == 0;
            } catch (JSONException e) {
                no_servers = true;
                e.printStackTrace();
            }
        }

        // Returning here leaves the button enabled; nothing is shown to the user.
        if (no_servers) {
            return;
        }


        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

        showConnectingUi();

        statusText.setText(settings.translate("finding server"));
        // The 1 s delay lets the connecting UI and status text render before the search begins.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pingAttempts = 0;
                fetchConfig();
            }
        }, 1000);
    }

    /**
     * For each registered handler, clears its queue and posts the pending runnable to run next;
     * then the three fields are reset so a second ad cannot repeat it.
     */
    private void runPendingActions() {
        for (int i = 0; i < pendingHandlers.size(); i++) {
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            pendingHandlers.get(i).postDelayed(pendingRunnable, 0);
        }
        pendingRunnable = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    private void scheduleFullAdsDelayed(int delay) {
        new Handler().postDelayed(MainActivity.this::requestAllFullAds, delay);
    }

    /**
     * The stagger of 0, 250 and 500 ms spreads the three show calls apart; the first unit with a
     * loaded ad is shown.
     */
    private void requestAllFullAds() {
        scheduleFullAd(0, "Full_Ac");
        scheduleFullAd(250, "Full_Bc");
        scheduleFullAd(500, "Full_Dc");
    }

    private void requestFullAd(String adType) {
        runOnUiThread(() -> loadFullAd(adType));
    }

    /**
     * Without FairBid started, initialization comes first and the request follows 2 s after its
     * callback, whatever the result; if initFairBid returns early for lack of an app id, no
     * callback fires and nothing is requested.
     */
    private void loadFullAd(String adType) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        Runnable requestRunnable = () -> requestInterstitial(adType);
        if (!fairBidInitialized) {
            // postAfterInit ignores the boolean, so the request is also tried after a failed
            // start.
            initFairBid(result -> postAfterInit(requestRunnable, result));
        } else {
            new Handler().postDelayed(requestRunnable, 500);
        }
    }

    private static void postAfterInit(Runnable runnable, boolean initialized) {
        new Handler().postDelayed(runnable, 2000);
    }

    /**
     * Gates a request: nothing while inactive, nothing when ads are off for a disconnected device,
     * and Dc or Ac only when their server flags allow.
     */
    private void requestInterstitial(String adType) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        // ShowAds_WhenVpnDisabled defaults to true, so this gate applies only after the server
        // turns it off.
        if (!settings.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnConnecting() && !isVpnConnected()) {
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        if (adType.equals("Full_Dc") && !settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        if (adType.equals("Full_Ac") && !settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        String unitId = getFullAdUnitId(adType);
        if (debug)
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + unitId, Toast.LENGTH_SHORT).show();
        Log.e("------>", "FairBid REQUEST Interstitial");
        try {
            // Auto requesting is turned off per unit so loads happen only on these explicit
            // requests.
            Interstitial.disableAutoRequesting(unitId);
        } catch (Exception ignored) {
        }
        Interstitial.request(unitId);
    }

    private void showFullAdDelayed(String adType, int delay) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        new Handler().postDelayed(() -> showFullAd(adType), delay);
    }

    /**
     * Applies the same Dc and Ac gates as the request; AdDisplayCheck is started 250 ms after the
     * show call.
     */
    private void showFullAd(String adType) {
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        if (adType.equals("Full_Dc") && !settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        if (adType.equals("Full_Ac") && !settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        new Handler().postDelayed(this::runAdShownCheck, 250);
        String unitId = getFullAdUnitId(adType);
        try {
            Interstitial.show(unitId, this);
        } catch (Exception ignored) {
        }
    }

    private void runAdShownCheck() {
        new AdDisplayCheck().start(this);
    }

    /**
     * True when any of the three interstitial units has an ad ready; units still at "null" are
     * passed through as they are.
     */
    private boolean isAnyFullAdAvailable() {
        String bcUnit = getFullAdUnitId("Full_Bc");
        String dcUnit = getFullAdUnitId("Full_Dc");
        String acUnit = getFullAdUnitId("Full_Ac");
        return Interstitial.isAvailable(bcUnit) || Interstitial.isAvailable(dcUnit) || Interstitial.isAvailable(acUnit);
    }

    private void onShareTextClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = settings.prefs.getString("share_content", "") + "\n===\n" + settings.prefs.getString("share_url", "");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }


    private void onSharePlayStoreClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = settings.prefs.getString("share_content", "") + "\n===\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.app_name)));
    }

    private void onShareApkClick(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
        shareApk();
    }

    /**
     * Copies the installed APK into ExtractedApk under the external cache dir, named from the app
     * label in lower case without spaces (e.g. "My App" gives myapp.apk), and shares it through
     * the FileProvider authority "<package>.provider".
     */
    private void shareApk() {

        ApplicationInfo api = getApplicationContext().getApplicationInfo();
        String apkpath = api.sourceDir;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("*/*");


        File apkFile = new File(apkpath);

        try {
            // getExternalCacheDir() can be null when shared storage is unavailable, in which case
            // the path text begins with "null".
            final File outFile = new File(getExternalCacheDir() + "/ExtractedApk");

            if (outFile.isDirectory() || outFile.mkdirs()) {

                // An existing file with the same name is reused and overwritten by the copy below.
                String name = getString(api.labelRes).replace(" ", "").toLowerCase();

                File sharingApk = new File(outFile.getPath() + "/" + name + ".apk");

                if (sharingApk.exists() || sharingApk.createNewFile()) {

                    // Copied in 1 KiB chunks; try-with-resources closes both streams even when a
                    // read or write fails.
                    try (InputStream in = new FileInputStream(apkFile);
                         OutputStream out = new FileOutputStream(sharingApk)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                    }


                    // The file is shared as a content URI from the provider rather than as a file
                    // path.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", sharingApk));


                    startActivity(Intent.createChooser(shareIntent, "Share app via"));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    private void showShareOptions() {
        final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_options_friends);
        dialog.setCancelable(true);

        LinearLayout DownloadLink = dialog.findViewById(R.id.linear_DownloadLink);
        LinearLayout ApkFile = dialog.findViewById(R.id.linear_ApkFile);
        LinearLayout PlayStoreLink = dialog.findViewById(R.id.linear_PlayStoreLink);

        ApkFile.setOnClickListener(view -> onShareApkClick(dialog, view));
        DownloadLink.setOnClickListener(view -> onShareTextClick(dialog, view));
        PlayStoreLink.setOnClickListener(view -> onSharePlayStoreClick(dialog, view));

        settings.translateViews(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    /**
     * A dimmed button acts as a busy lock. On Android 13 and later the notification permission
     * comes first. A network change since the last initialize requires a relaunch. Then a tap
     * cancels a connect in progress, asks to disconnect a live VPN, or starts a connection.
     */
    private void onConnectButtonClick(View view) {
        // Alpha below 1 marks the button busy; taps during a search or the 3 s cooldown are
        // ignored.
        if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1f)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without notification permission the dialog explains it and the tap is dropped; the
            // user taps connect again afterwards.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                showAccessNotificationDialog();
                return;
            }
        }
        try {
            // last_network is written only when initialize succeeds; the default equals the
            // current value, so before any success the check passes. Moving from Wi-Fi (type 1) to
            // mobile data (type 0) changes the text and blocks the connect.
            if (!settings.prefs.getString("last_network", getNetworkInfo()).equals(getNetworkInfo())) {
                final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_internet_change);
                dialog.setCancelable(false);

                Button BTN_RetryVpn = dialog.findViewById(R.id.BTN_RetryVpn);


                BTN_RetryVpn.setOnClickListener(c -> onRetryVpnClick(dialog, c));

                settings.translateViews(dialog.findViewById(R.id.parent));
                dialog.show();

                return;
            }
        } catch (Exception ignored) {
        }

        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

        // A tap while connecting cancels: all backends stop and the button unlocks after 3 s.
        if (vpnState.equals("connecting")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                }
            }, 3000);

            vpnState = "disconnected";
            vibrateOnUi();
            stopVpn();

            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception e) {

            }

            setDisconnected();
            return;
        }

        // Connected: an optional ad, then the disconnect confirmation; the button unlocks after 3
        // s.
        if (isVpnConnected()) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                }
            }, 3000);

            if (settings.prefs.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", false)) {
                showFullAds(0);
            }
            requestDisconnectDialog();


        } else {

            if (settings.prefs.getBoolean("ShowIn_ClickConnect_AdmobInterstitial", false)) {
                // When an ad is ready it is shown and the tap ends here; scheduleResumePending
                // runs any wait still pending, and the user taps again to connect.
                if (isAnyFullAdAvailable()) {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                    showFullAds(0);
                    scheduleResumePending();

                    return;
                } else {
                    showFullAds(0);
                }


            }

            // A non-null intent means the system VPN consent prompt must be shown first; the
            // button is unlocked so the user can tap again after granting it.
            Intent intent = VpnService.prepare(MainActivity.this);
            if (intent != null) {
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                try {
                    startActivityForResult(intent, 85);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
            } else {
                connectVpn();
            }


        }
    }

    /**
     * Skips if the dialog is already open, so repeated taps do not stack sheets.
     */
    public void showAccessNotificationDialog() {
        if (notificationAccessDialog != null && notificationAccessDialog.isShowing()) {
            return;
        }
        notificationAccessDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        notificationAccessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationAccessDialog.setCancelable(true);
        notificationAccessDialog.setContentView(R.layout.dialog_access_notification);

        Button bt_continue = notificationAccessDialog.findViewById(R.id.bt_continue);
        bt_continue.setOnClickListener(this::onNotificationContinueClick);

        settings.translateViews(notificationAccessDialog.findViewById(R.id.parent));
        notificationAccessDialog.show();
    }

    /**
     * Setting vpnPermissionRequested keeps onPauseDelayed from tearing things down while the user
     * is in the prompt or the settings screen.
     */
    private void onNotificationContinueClick(View view) {
        // vpnPermissionRequested keeps onPauseDelayed from treating the prompt or the settings
        // screen as the user leaving.
        notificationAccessDialog.dismiss();
        try {
            vpnPermissionRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 112);
            } else {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Failures only reach logError; the app carries on without an update prompt.
     */
    private void checkAppUpdate() {

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onAppUpdateInfo).addOnFailureListener(MainActivity::logError);
    }

    /**
     * Writes the server-provided AppUnitId into the application meta-data bundle read through the
     * package manager; NameNotFound and a null bundle are logged, and the consent request follows
     * in every case.
     */
    private void updateAdMobAppId() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            Log.e("****>", "Name Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));

            ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", settings.prefs.getString("AppUnitId", "null"));

            Log.e("****>", "ReNamed Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        requestConsent();
    }

    /**
     * The consent form is loaded only when the SDK reports that ads cannot yet be requested;
     * otherwise nothing is shown.
     */
    private void requestConsent() {
        new ConsentDebugSettings.Builder(this).addTestDeviceHashedId("Test_DEVICE_ID").setDebugGeography(1).build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On a successful info update loadConsentForm shows the form only if it is required.
        if (!consentInformation.canRequestAds()) {
            consentInformation.requestConsentInfoUpdate(this, params, this::loadConsentForm, MainActivity::logConsentUpdateError);
        }
    }

    private static void logConsentUpdateError(FormError formError) {
        Log.w("=========>", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    private static void logError(Exception exception) {

        Log.e("===========>", exception.toString());
    }

    /**
     * A FLEXIBLE update starts when one is available and allowed, and an update already running
     * from a developer trigger is resumed.
     */
    private void onAppUpdateInfo(AppUpdateInfo appUpdateInfo) {


        appUpdateInfo.availableVersionCode();
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startAppUpdate(appUpdateInfo);
        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startAppUpdate(appUpdateInfo);
        }
    }

    /**
     * updateRequired is set when availableVersionCode() is at least 10 above versionCode; with versionCode 2, that
     * means 12 or more. The result comes back to onActivityResult with code 124.
     */
    private void startAppUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            if (appUpdateInfo.availableVersionCode() - 10 >= versionCode) {
                updateRequired = true;
            }
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to initFairBid where only the side effect of initializing matters; the result is
     * ignored.
     */
    private static void showRewardedAdCallback(boolean isInitialized) {


    }

    /**
     * Uses the installed PackageInfo versionCode, not the static field; a true force makes the
     * update dialog non-cancelable.
     */
    private void checkAppVersion(int version, Boolean force, String url) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            int appVersionCode = pInfo.versionCode;
            if (appVersionCode < version) {
                requestUpdateDialog(!force, url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void requestUpdateDialog(boolean cancelable, String url) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showUpdateDialog(cancelable, url));
    }

    /**
     * The width is applied after show so the sheet spans the screen.
     */
    private void showUpdateDialog(boolean cancelable, String url) {

        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_dialog_mini);
        dialog.setCancelable(cancelable);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        View BTN_update = dialog.findViewById(R.id.BTN_update);


        BTN_update.setOnClickListener(c -> openUpdateUrl(url, c));

        settings.translateViews(dialog.findViewById(R.id.parent));
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * When no app handles the server URL, the store page of this package is opened instead.
     */
    private void openUpdateUrl(String url, View view) {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The first domain comes from getNextDomain, and each failed attempt in initializeApp asks for
     * the next one.
     */
    private void initializeAfterAdCheck(boolean withAds) {
        Log.e("========>", withAds + ":::");

        initializeApp(getNextDomain(), withAds);


    }


    /**
     * Any exception while reading the stored flags or showing the ad is swallowed so the main
     * layout still appears.
     */
    private void loadNativeAds() {
        try {
            boolean show_custom_ads = settings.prefs.getBoolean("show_custom_ads_native", false);
            showCustomNativeAd(show_custom_ads, settings.prefs.getString("CustomAds_native_url", ""), settings.prefs.getString("CustomAds_native_img", ""), settings.prefs.getString("NativeUnitId", "null"));
        } catch (Exception e) {
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of a Secrets value, the current UTC time to the hour, and
     * a second Secrets value, giving 64 characters that change once an hour. If hashing fails the
     * activity finishes and "xxxx" is returned.
     */
    public String createAuthToken() {
        Date date = new Date();
        // Hour precision means requests within the same UTC hour send the same token.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String data = dateFormat.format(date);
        String origin = settings.secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + data + settings.secrets.get4b01a51dee9e3a205824aea188bb4a02(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] hash = md.digest(origin.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hexadecimal = Integer.toHexString(0xff & b);
                // toHexString drops leading zeros, so a byte such as 0x0a is padded to "0a" to
                // keep two digits per byte.
                if (hexadecimal.length() == 1) hexString.append('0');
                hexString.append(hexadecimal);
            }
            return hexString.toString();
        } catch (Exception e) {
            finish();
        }
        return "xxxx";
    }

    /**
     * While a VPN is up or a VPN network is connected it reads from vpnDomains, otherwise from
     * normalDomains; a stored "api_domain" overrides both. Each call that returns a domain
     * advances that list's index and counts toward the cap of six.
     */
    private String getNextDomain() {

        if (isVpnConnected() || isVpnNetworkActive()) {
            Log.e("#####->", "Used VPN DOMAIN");
            Log.e("--->", "DOMAIN VPN ENABLED");

            // Returning null ends initializeApp's retry chain.
            if (domainAttempts >= maxDomainAttempts) {
                return null;
            }
            domainAttempts++;

            // The decrypted default is computed on each call, even when api_domain is stored and
            // used instead.
            String new_domain = settings.prefs.getString("api_domain", CryptoUtils.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), vpnDomains[vpnDomainIndex], settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))));

            // Wraps to 0 after the last entry, so the indexes cycle 0, 1, 2, 3, 0.
            if (vpnDomainIndex < vpnDomains.length - 1) {
                vpnDomainIndex++;
            } else {
                vpnDomainIndex = 0;
            }
            return new_domain;
        } else {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");
            if (domainAttempts >= maxDomainAttempts) {
                return null;
            }

            domainAttempts++;

            String new_domain = settings.prefs.getString("api_domain", CryptoUtils.decrypt(settings.secrets.get6bc7738a0c8132416105ddef25ae2a62(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), normalDomains[normalDomainIndex], settings.secrets.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))));

            if (normalDomainIndex < normalDomains.length - 1) {
                normalDomainIndex++;
            } else {
                normalDomainIndex = 0;
            }
            return new_domain;
        }
    }

    /**
     * Starts the splash progress and captions, schedules the switch to the main layout, and posts
     * "initialize" to the domain. A success stores the server settings; a failure waits 1 s and
     * retries with the next domain, and a null domain ends the chain.
     */
    private void initializeApp(String domain, boolean withAds) {
        if (domain == null) {

            return;
        }
        int splash_time = settings.prefs.getInt("time_wait_splash_new", 10000);


        // With the splash_vpn flag from an earlier reply, a device that is not connected and got
        // withAds false starts a VPN during the splash, and the splash lasts the bc wait.
        if (!isVpnConnected() && !withAds) {
            if (settings.prefs.getBoolean("splash_vpn", false)) {
                stopVpn();
                connectVpn();
                splashVpnMode = true;
                splash_time = settings.prefs.getInt("time_wait_progress_new_bc", 10000);

            }
        }
        // On a live VPN network, the open-app interstitial flag and more than one counted connect
        // also stretch the splash to the bc wait.
        if (isVpnNetworkActive()) {

            if (settings.prefs.getInt("open_app", 0) > 1 && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {

                splash_time = settings.prefs.getInt("time_wait_progress_new_bc", 10000);

            }
        }
        startProgressAnimation(settings.prefs.getInt("time_wait_progress_new_bc", 10000), splashProgress, null, false);
        splashTextHandler.removeCallbacksAndMessages(null);
        splashHandler.removeCallbacksAndMessages(null);
        // The splash time is split into thirds for the captions; 10,000 ms gives 3,333 ms steps,
        // so the captions change at 1 s, about 4.3 s and about 7.7 s.
        int step = splash_time / 3;
        splashTextHandler.postDelayed(() -> showGettingServers(step), 1000);

        boolean no_servers = false;
        try {
            no_servers = new JSONArray(settings.prefs.getString("server_list", "")).length() <= 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty or unparsable list adds 2 s so a reply still in flight can fill it before
        // applyServerState checks.
        if (no_servers) {

            splash_time += 2000;
        }
        Runnable r = () -> delayedServerCheck(withAds);
        splashHandler.postDelayed(r, splash_time);
        // Registered as Full_Bc pending, so an interstitial shown during the splash ends it about
        // 2 s later instead of at the full time.
        pendingRunnable = r;
        pendingHandlers.add(splashHandler);
        pendingAdType = "Full_Bc";

        String network = getNetworkInfo();


        // High priority; the body carries the token, language, package, version, network
        // description and device id.
        AndroidNetworking.post(domain).addBodyParameter("auth", createAuthToken()).addBodyParameter("command", "initialize").addBodyParameter("lang", settings.prefs.getString("lang", "en")).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(versionCode)).addBodyParameter("network", network).addBodyParameter("username", getAndroidId()).setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {


            @Override
            public void onResponse(String data) {


                try {


                    JSONObject root = new JSONObject(data);


                    // Anything other than "success" shows the reply's body text and tries the next
                    // domain; a missing key below throws and also retries, possibly after some
                    // keys were already saved.
                    if (root.getString("result").equals("success")) {
                        settings.editor.putString("last_network", network).apply();

                        Log.e("#####->", "SUCCESS INITIALIZE");
                        settings.editor.putString("server_list", root.getJSONArray("server_list").toString()).apply();


                        JSONObject admob_list_obj = root.getJSONArray("admob_list").getJSONObject(0);
                        settings.editor.putString("AppUnitId", admob_list_obj.getString("AppUnitId")).apply();
                        settings.editor.putString("InterstitialUnitId", admob_list_obj.getString("InterstitialUnitId")).apply();
                        settings.editor.putString("NativeUnitId", admob_list_obj.getString("NativeUnitId")).apply();
                        settings.editor.putString("AppodealUnitId", admob_list_obj.getString("AppodealUnitId")).apply();
                        settings.editor.putString("FairBidUnitId", admob_list_obj.getString("FairBidUnitId")).apply();
                        settings.editor.putString("FairBidUnitId_bc", admob_list_obj.getString("FairBidUnitId_bc")).apply();
                        settings.editor.putString("FairBidUnitId_ac", admob_list_obj.getString("FairBidUnitId_ac")).apply();
                        settings.editor.putString("FairBidUnitId_dc", admob_list_obj.getString("FairBidUnitId_dc")).apply();
                        settings.editor.putString("FairBidUnitId_reward", admob_list_obj.getString("FairBidUnitId_reward")).apply();
                        settings.editor.putString("FairBidUnitId_banner", admob_list_obj.getString("FairBidUnitId_banner")).apply();


                        settings.editor.putBoolean("global_enable_xd_tunnel", root.getBoolean("global_enable_xd_tunnel")).apply();
                        settings.editor.putBoolean("global_enable_xd_sh", root.getBoolean("global_enable_xd_sh")).apply();
                        settings.editor.putBoolean("global_enable_xd_ray", root.getBoolean("global_enable_xd_ray")).apply();

                        settings.editor.putBoolean("show_rate_dialog", root.getBoolean("show_rate_dialog")).apply();

                        settings.editor.putString("default_protocol", root.getString("default_protocol")).apply();


                        settings.editor.putString("country_check_url", root.getString("country_check_url")).apply();
                        settings.editor.putString("country_check_condition", root.getString("country_check_condition")).apply();


                        settings.editor.putBoolean("check_connection_after_connect", root.getBoolean("check_connection_after_connect")).apply();
                        settings.editor.putString("url_connection_after_connect", root.getString("url_connection_after_connect")).apply();

                        settings.editor.putBoolean("SnowViewEnable", root.getBoolean("SnowViewEnable")).apply();
                        if (root.getBoolean("SnowViewEnable")) {
                            snowView.setVisibility(View.VISIBLE);
                        } else {
                            snowView.setVisibility(View.GONE);
                        }

                        settings.editor.putBoolean("Show_Ads_OnResume", root.getBoolean("Show_Ads_OnResume")).apply();
                        settings.editor.putBoolean("Max_Show_Ads", root.getBoolean("Max_Show_Ads")).apply();
                        settings.editor.putBoolean("enable_FairBid_reward", root.getBoolean("enable_FairBid_reward")).apply();


                        settings.editor.putString("ping_type", root.getString("ping_type")).apply();
                        settings.editor.putString("ping_pattern", root.getString("ping_pattern")).apply();
                        settings.editor.putInt("wait_ping", root.getInt("wait_ping")).apply();

                        // The default protocol applies only when no VpnType is stored; a
                        // force_default_protocol other than "null" overrides the user's choice.
                        if (settings.prefs.getString("VpnType", "").equals("")) {
                            settings.editor.putString("VpnType", root.getString("default_protocol")).apply();
                        }
                        // The literal string "null" is how the reply says no protocol is forced.
                        if (!root.getString("force_default_protocol").equals("null")) {
                            settings.editor.putString("VpnType", root.getString("force_default_protocol")).apply();
                        }
                        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                        } else {
                            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                        updateVpnTypeRadios();


                        settings.editor.putBoolean("mXDBlockIPV4", root.getBoolean("mXDBlockIPV4")).apply();
                        settings.editor.putBoolean("mXDBlockIPV6", root.getBoolean("mXDBlockIPV6")).apply();
                        settings.editor.putString("lang_content", root.getJSONObject("lang_content").toString()).apply();
                        settings.editor.putString("lang_list", String.valueOf(root.getJSONArray("lang_list"))).apply();
                        settings.editor.putBoolean("splash_vpn", root.getBoolean("splash_vpn")).apply();
                        settings.editor.putInt("wait_switch_ads", root.getInt("wait_switch_ads")).apply();
                        try {
                            settings.setLanguageContent(new JSONObject(settings.prefs.getString("lang_content", "")));//apply the updated translation
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        if (!settings.prefs.getBoolean("Language_chosen", false)) {
                            settings.editor.putBoolean("Language_chosen", true).apply();
                            if (root.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                                settings.showLanguageDialog();
                            }
                        }
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admob_list_obj.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", admob_list_obj.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", admob_list_obj.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", admob_list_obj.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", admob_list_obj.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", admob_list_obj.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", admob_list_obj.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", admob_list_obj.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", admob_list_obj.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();


                        settings.editor.putInt("time_wait_splash_new", root.getInt("time_wait_splash_new")).apply();
                        settings.editor.putInt("time_wait_progress_new_bc", root.getInt("time_wait_progress_new_bc")).apply();
                        settings.editor.putInt("time_wait_progress_new_ac", root.getInt("time_wait_progress_new_ac")).apply();
                        settings.editor.putInt("time_wait_progress_new_dc", root.getInt("time_wait_progress_new_dc")).apply();
                        settings.editor.putInt("time_wait_progress_new_rw", root.getInt("time_wait_progress_new_rw")).apply();

                        settings.editor.putBoolean("loop_check_show", root.getBoolean("loop_check_show")).apply();
                        settings.editor.putBoolean("Enable_AdmobOpenApp", admob_list_obj.getBoolean("Enable_AdmobOpenApp")).apply();
                        settings.editor.putString("AppOpenUnitId", admob_list_obj.getString("AppOpenUnitId")).apply();
                        settings.editor.putBoolean("show_custom_ads", root.getBoolean("show_custom_ads")).apply();
                        settings.editor.putString("CustomAds_full_url", root.getString("CustomAds_full_url")).apply();
                        settings.editor.putString("CustomAds_full_img", root.getString("CustomAds_full_img")).apply();
                        settings.editor.putString("CustomAds_full_id", root.getString("CustomAds_full_id")).apply();


                        settings.editor.putString("notification", root.getString("notification")).apply();
                        settings.editor.putBoolean("ShowAds_WhenVpnDisabled", root.getBoolean("ShowAds_WhenVpnDisabled")).apply();


                        checkAppVersion(root.getInt("last_version"), root.getBoolean("update_force"), root.getString("update_url"));

                        settings.editor.putBoolean("show_custom_ads_native", root.getBoolean("show_custom_ads_native")).apply();
                        settings.editor.putString("CustomAds_native_img", root.getString("CustomAds_native_img")).apply();
                        settings.editor.putString("CustomAds_native_url", root.getString("CustomAds_native_url")).apply();


                        settings.editor.putString("share_content", root.getString("share_content")).apply();
                        settings.editor.putString("share_url", root.getString("share_url")).apply();

                        settings.editor.putString("support_url", root.getString("support_url")).apply();
                        settings.editor.putString("privacy_url", root.getString("privacy_url")).apply();
                        // "empty" means no message; otherwise it shows when the open count is a
                        // multiple of 3 and the text differs from the last one shown.
                        if (!root.getString("open_message").equals("empty")) {
                            if (settings.prefs.getInt("open_main_app", 1) % 3 == 0) {

                                if (!settings.prefs.getString("last_open_message", "").equals(root.getString("open_message"))) {
                                    showMessageDialog(root.getString("open_message"));
                                    settings.editor.putString("last_open_message", root.getString("open_message")).apply();

                                }

                            }
                        }

                        settings.translateViews(findViewById(R.id.parent));

                        Picasso.get().load(getLanguageImage()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));


                    } else {

                        // A non-success reply hides the progress and, after 1 s, shows the reply's
                        // body text and moves to the next domain.
                        splashProgress.setVisibility(View.GONE);

                        new Handler().postDelayed(() -> retryAfterFailedResult(root, withAds), 1000);
                        Log.e("#####->", "Error Domain");


                    }
                } catch (Exception e) {


                    splashProgress.setVisibility(View.GONE);
                    // A parse or missing-key failure retries after 1 s with the next domain, the
                    // same as a network error.
                    new Handler().postDelayed(() -> retryAfterException(withAds, e), 1000);


                }


            }


            private void retryAfterException(boolean withAds, Exception e) {

                initializeApp(getNextDomain(), withAds);


                Log.e("#####->", "Error Domain: " + e);
            }

            private void retryAfterFailedResult(JSONObject root, boolean withAds) {
                try {
                    Toast.makeText(getApplicationContext(), root.getString("body"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initializeApp(getNextDomain(), withAds);


            }

            @Override
            public void onError(ANError anError) {
                splashProgress.setVisibility(View.GONE);
                new Handler().postDelayed(() -> retryAfterRequestError(anError, withAds), 1000);
            }

            private void retryAfterRequestError(ANError anError, boolean withAds) {


                Log.e("#####->", "Error AnError: " + anError.getErrorDetail() + " | " + anError.getErrorCode());
                initializeApp(getNextDomain(), withAds);
            }
        });


    }

    /**
     * Returns the active network's type number and extra info joined by a colon; with no active
     * network the NullPointerException leaves "null".
     */
    private String getNetworkInfo() {
        String result = "null";
        try {

            ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo active_network_info = connectionManager.getActiveNetworkInfo();

            result = active_network_info.getType() + ":" + active_network_info.getExtraInfo();
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Stopping progressRunning makes the splash bar jump to 100% on its next tick, 1 s before the
     * layouts swap.
     */
    private void delayedServerCheck(boolean withAds) {
        progressRunning = false;
        new Handler().postDelayed(() -> applyServerState(withAds), 1000);


    }

    /**
     * With no servers the splash stays and a Try Again button restarts the process; otherwise the
     * splash fades out, native ads load per the flags, a splash-mode VPN is stopped when no ad is
     * showing, and the main layout fades in.
     */
    private void applyServerState(boolean withAds) {//splash => main
        boolean is_disabled = false;
        if (settings.prefs.getString("server_list", "").equals("")) {
            is_disabled = true;
        } else {
            try {
                is_disabled = new JSONArray(settings.prefs.getString("server_list", "")).length() == 0;
            } catch (JSONException e) {
                is_disabled = true;
                e.printStackTrace();
            }
        }


        // Without servers the app cannot connect, so the user can only restart it.
        if (is_disabled) {
            findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
            circleText.setText(settings.translate("Error"));

            findViewById(R.id.BTN_TryAgain).setOnClickListener(this::onTryAgainClicked);
            return;

        }


        fadeOutLayout(splashLayout);

        setupSystemBars();

        // Native ads load when the VpnEnabled flag is set and either a VPN is up or withAds is
        // true; in every other case they load only when the VpnDisabled flag is set and not both
        // of those hold.
        if ((!isVpnConnected() && !withAds) || !settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false)) {
            if ((!isVpnConnected() || !withAds) && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false)) {
                loadNativeAds();
            }
        } else {
            loadNativeAds();
        }


        // When an ad is on screen the VPN stays up and the interstitial's onHide stops it instead.
        if (splashVpnMode && !adShowing) {
            splashVpnMode = false;
            stopVpn();
        }


        showLayoutFade(mainLayout);
        updateVpnTypeRadios();


        if (isVpnConnected()) {
            showConnectedUi();
        } else {
            if (isVpnConnecting()) {
                showConnectingUi();

            } else {
                setDisconnected();
            }
        }
    }

    /**
     * Returns the image URL whose "symbol" equals the stored language, or "null" when none matches
     * or the list cannot be parsed.
     */
    private String getLanguageImage() {
        try {
            JSONArray list = new JSONArray(settings.prefs.getString("lang_list", ""));
            for (int l = 0; l < list.length(); l++) {
                JSONObject new_lang = list.getJSONObject(l);
                if (new_lang.getString("symbol").equals(settings.prefs.getString("lang", "en"))) {
                    return new_lang.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Runs on the UI thread after the backend reports connected: a short vibration, then either
     * the splash-mode ad or the connection dialog, and finally the button unlock and connected
     * state.
     */
    private void onConnectedUi() {


        vibrateOnUi();
        // In splash mode no dialog opens; the Full_Bc ad is requested and the 120 s cap is armed.
        if (splashVpnMode) {

            requestFullAd("Full_Bc");
            scheduleSplashTimeout();

        } else {
            getInstance().requestConnectionDialog();
        }


        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);


        getInstance().showConnectedUi();


    }


    /**
     * Shows one radio button for each protocol the server enables and keeps VpnType among them.
     * With zero or one enabled, every button is hidden; with none enabled, the type becomes
     * "openvpn" and every button is unchecked.
     */
    private void updateVpnTypeRadios() {
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        List<String> types = new ArrayList<>();
        if (settings.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            types.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (settings.prefs.getBoolean("global_enable_xd_sh", false)) {
            types.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }

        if (settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            types.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }


        // Example: only xd_sh and xd_ray enabled with xd_tunnel stored, so VpnType becomes
        // default_protocol.
        if (!types.contains(settings.prefs.getString("VpnType", "xd_sh"))) {
            settings.editor.putString("VpnType", settings.prefs.getString("default_protocol", "xd_tunnel")).apply();
        }
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }

        // With one protocol or none there is nothing to choose, so the selector is hidden.
        if (types.size() <= 1) {
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

        }

        vpnType = settings.prefs.getString("VpnType", "xd_tunnel");

        // OpenVPN is used when the server enables none of the three protocols.
        if (!settings.prefs.getBoolean("global_enable_xd_sh", false) && !settings.prefs.getBoolean("global_enable_xd_tunnel", false) && !settings.prefs.getBoolean("global_enable_xd_ray", false)) {

            vpnType = "openvpn";
            settings.editor.putString("VpnType", "openvpn").apply();

            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }

    }

    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(MainActivity.this, MainActivity::logConsentFormError);
    }

    /**
     * Runs checkHttpPing on a new thread; the result comes back through Volley callbacks and
     * runOnUiThread.
     */
    public void pingHttpAsync(JSONObject servers, JSONObject data, boolean checkPing) {
        new Thread(() -> checkHttpPing(checkPing, servers, data)).start();
    }

    /**
     * On the worker thread; when CheckPing is false it skips the probe and goes straight to the
     * connect path.
     */
    private void checkHttpPing(boolean checkPing, JSONObject servers, JSONObject data) {

        try {

            // The counter resets because this server needs no probe.
            if (!checkPing) {
                pingAttempts = 0;

                Log.e("===========>", "Success Ping (Don't Need Ping)");

                runOnUiThread(() -> onClosedAppDisconnect(servers));

                return;
            }
            String url;
            try {
                String host_ping = data.getJSONObject(getServerVpnType()).getString("host_ping");
                url = settings.prefs.getString("ping_pattern", "http://HOST_PING/ping.jpg").replace("HOST_PING", host_ping);
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            Request<String> stringRequest = new StringRequest(Request.Method.GET, url, response -> onHttpPingOk(servers, response), error -> onHttpPingError(error));
            // With the default 2,500 ms and one retry at multiplier 1, a dead host is reported
            // after about 2.5 + 5 = 7.5 s.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(settings.prefs.getInt("wait_ping", 2500), 1, 1f);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);


            runOnUiThread(this::showFindingServerUi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyStartupSettings() {
        setupSystemBars();
    }

    /**
     * Lays the content out behind a transparent status bar with dark icons; the colour set first
     * is replaced by the transparent one.
     */
    private void setupSystemBars() {
        int flags;
        clearSystemUiFlags();
        getWindow().setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));

        flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private void clearSystemUiFlags() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Chains the captions on splashTextHandler with the same step, so initializeApp's
     * removeCallbacksAndMessages cancels any remaining one.
     */
    private void showGettingServers(int delay) {
        circleText.animateText(settings.translate("Getting Servers") + " . . .");
        splashTextHandler.postDelayed(() -> showInitializingStep(delay), delay);
    }

    private void showInitializingStep(int delay) {
        circleText.animateText(settings.translate("Initializing") + " . . .");
        splashTextHandler.postDelayed(this::showSuccessMessage, delay);
    }

    private void showSuccessMessage() {
        circleText.animateText(settings.translate("Success"));
    }

    private void onTryAgainClicked(View view) {

        restartApp();


    }

    private void onToastClick(View view) {
        hideToastLater();
    }

    /**
     * The layout is disabled so taps during the exit animation do nothing; it is hidden after 1 s,
     * or sooner when the animation ends.
     */
    private void hideToastLater() {
        toastLayout.setEnabled(false);
        animateToastOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toastLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Lifts the toast by 100 px, then drops it to 500 px below its resting place and hides it at
     * the end.
     */
    private void animateToastOut() {
        toastLayout.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toastLayout.animate().translationY(500).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void fadeOutLayout(LinearLayout layout) {
        layout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Alpha goes back to 1 because fadeOutLayout leaves a layout at 0.
     */
    public void showLayoutFade(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        layout.animate().alpha(1f).setDuration(500).setListener(null);
    }

    private static void logConsentFormError(FormError formError) {
        if (formError != null) {
            Log.w("=========>", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
    }

    private void enableConnectionButton() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    /**
     * The custom image ad and the regular native container replace each other; the custom card
     * opens its URL on tap.
     */
    private void showCustomNativeAd(boolean showCustomAds, String url, String imageUrl, String unitId) {


        CardView custom_native_ads = findViewById(R.id.custom_native_ads);

        if (showCustomAds) {
            custom_native_ads.setVisibility(View.VISIBLE);
            findViewById(R.id.LinearNativeAd).setVisibility(View.GONE);


            custom_native_ads.setOnClickListener(view -> openCustomAdUrl(url, view));

            ImageView img_custom_native_ads = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(imageUrl).into(img_custom_native_ads);
        } else {


            custom_native_ads.setVisibility(View.GONE);

            findViewById(R.id.LinearNativeAd).setVisibility(View.VISIBLE);
        }

    }

    private void openCustomAdUrl(String url, View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Runs pingServerAsync on a new thread because it blocks until the ping process exits.
     */
    public void pingSocketAsync(JSONObject servers, JSONObject data, boolean checkPing) {
        new Thread(() -> pingServerAsync(checkPing, servers, data)).start();
    }

    /**
     * Runs on a background thread and blocks it until ping exits, after two probes with a 2 s wait
     * each. Exit code 0 counts as reachable; any other code is a failed attempt, and so is an
     * IOException or interruption, e.g. when ping cannot be started.
     */
    private void pingServerAsync(boolean checkPing, JSONObject servers, JSONObject data) {

        try {


            if (!checkPing) {
                pingAttempts = 0;

                Log.e("===========>", "Success Ping (Don't Need Ping)");

                runOnUiThread(() -> onPingDoneNoCheck(servers));

                return;
            }

            String host_ping;
            try {
                host_ping = data.getJSONObject(getServerVpnType()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }

            // the host is passed as a single argument so it cannot add options
            String[] command = {"/system/bin/ping", "-c", "2", "-W", "2", host_ping};
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
            }
            // ping has exited; this closes its three pipes
            process.destroy();


            // Exit 0 means at least one reply arrived.
            if (exitCode == 0) {//success
                pingAttempts = 0;

                Log.e("===========>", "Success Ping");


                runOnUiThread(() -> onPingSuccess(servers));
            } else {//failed

                runOnUiThread(this::onPingError);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(this::onPingError);
        }


    }

    /**
     * The ray backend reads the xd_tunnel entry of the decrypted server data.
     */
    private String getServerVpnType() {

        return vpnType.equals("xd_ray") ? "xd_tunnel" : vpnType;
    }

    private void applyConnectedUi() {
        disconnectImage.setVisibility(View.INVISIBLE);
        connectImage.setVisibility(View.VISIBLE);
        rotateAnimation.cancel();
        connectingImage.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(vpnState));
    }

    private void showFindingServerUi() {
        statusText.setText(settings.translate("finding server") + " ( " + (pingAttempts + 1) + " / " + maxPingAttempts + " )");


        if (!vpnState.equals("connecting")) {
            showConnectingUi();
        }
    }

    private void applyConnectingUi() {
        disconnectImage.setVisibility(View.VISIBLE);
        connectImage.setVisibility(View.INVISIBLE);
        connectingImage.setVisibility(View.VISIBLE);
        connectingImage.startAnimation(rotateAnimation);
        statusText.setText(settings.translate(vpnState));
    }

    private void applyDisconnectedUi() {
        disconnectImage.setVisibility(View.VISIBLE);
        connectImage.setVisibility(View.INVISIBLE);
        rotateAnimation.cancel();
        connectingImage.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(vpnState));
    }

    /**
     * vpnState changes at once on the calling thread, and the views are updated on the UI thread;
     * the same holds for the two methods below.
     */
    public void showConnectedUi() {
        vpnState = "connected";
        runOnUiThread(this::applyConnectedUi);
    }

    public void showConnectingUi() {
        vpnState = "connecting";
        runOnUiThread(this::applyConnectingUi);
    }

    public void setDisconnected() {
        vpnState = "disconnected";
        runOnUiThread(this::applyDisconnectedUi);
    }


    /**
     * Only a body equal to "IR" or "ir", around whitespace such as a closing newline, gives
     * false. Any other text gives true.
     */
    private static void onCountryCodeResult(CountryCallback callback, String code) {

        code = code.trim();
        callback.onResult(!(code.equals("IR") || code.equals("ir")));
    }

    /**
     * A failed lookup counts as a blocked country and passes false.
     */
    private static void onCountryCodeFailure(CountryCallback callback, VolleyError error) {
        error.printStackTrace();
        callback.onResult(false);
    }

    /**
     * In web mode the body is only logged; a reply of any content counts as success.
     */
    private static void onCountryWebResult(CountryCallback callback, String result) {
        Log.e("====>", result);
        callback.onResult(true);
    }

    private static void onCountryWebFailure(CountryCallback callback, VolleyError error) {
        error.printStackTrace();
        callback.onResult(false);
    }

    /**
     * Sets the flag before starting so concurrent callers do not start the SDK twice, clears it
     * again if mediation fails, and turns off auto requesting for all four units so ads load only
     * on explicit requests.
     */
    private void initFairBid(InitCallback callback) {


        // Without an app id from initialize nothing starts and the callback is not invoked.
        if (settings.prefs.getString("FairBidUnitId", "empty").equals("empty")) {
            return;
        }

        if (debug)
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();

        // Set before start() returns, so a call arriving while the SDK is starting takes the
        // already-initialized path.
        fairBidInitialized = true;
        updateAdMobAppId();
        FairBid.configureForAppId(settings.prefs.getString("FairBidUnitId", "empty")).d().withFairBidListener(new FairBidListener() {
            @Override
            public void mediationFailedToStart(@NonNull String errorMessage, int errorCode) {

                // Clearing the flag lets the next ad request try initialization again.
                fairBidInitialized = false;
                callback.onResult(false);
            }

            @Override
            public void mediationStarted() {


                if (debug)
                    Toast.makeText(getApplicationContext(), "+++> FairBid InitialiZED", Toast.LENGTH_SHORT).show();


                callback.onResult(true);


            }

            @Override
            public void onNetworkFailedToStart(@NonNull MediatedNetwork mediatedNetwork, @NonNull String errorMessage) {

            }

            @Override
            public void onNetworkStarted(@NonNull MediatedNetwork mediatedNetwork) {

            }
        }).start(MainActivity.this);

        InneractiveAdManager.setLogLevel(Log.VERBOSE);
        // Consent is set to true and the audience is marked as a child right after start, before
        // any ad is requested.
        InneractiveAdManager.setGdprConsent(true);
        InneractiveAdManager.currentAudienceIsAChild();

        // Unit ids still at "null" are passed as they are; an exception from the SDK is swallowed.
        try {
            Interstitial.disableAutoRequesting(getFullAdUnitId("Full_Ac"));
            Interstitial.disableAutoRequesting(getFullAdUnitId("Full_Bc"));
            Interstitial.disableAutoRequesting(getFullAdUnitId("Full_Dc"));
            Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
        } catch (Exception ignored) {
        }


    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Does nothing in splash mode. Otherwise it sets the background by type, slides the toast up
     * from 500 px to -100 px and settles it at 0, then starts the exit animation after time ms.
     */
    public void showToast(String type, int time, String msg_title, String msg_body) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // During a splash-mode connection no toast is shown, since that VPN is only
                // temporary.
                if (splashVpnMode) {
                    return;
                }
                toastLayout.setEnabled(true);
                toastLayout.setVisibility(View.VISIBLE);
                ImageView IMG_bg = toastLayout.findViewById(R.id.IMG_bg);
                if (type.equals("success")) {
                    IMG_bg.setImageResource(R.drawable.toast_success);
                } else if (type.equals("warning")) {
                    IMG_bg.setImageResource(R.drawable.toast_warning);
                }

                TextView txt_title = toastLayout.findViewById(R.id.TXT_title);
                TextView txt_body = toastLayout.findViewById(R.id.TXT_body);
                txt_title.setText(settings.translate(msg_title));
                txt_body.setText(settings.translate(msg_body));
                // Starting 500 px below the resting place makes the toast slide in from the
                // bottom.
                toastLayout.setTranslationY(500);
                toastLayout.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
                    }
                });
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateToastOut();
                    }
                }, time);
            }
        });
    }

    public void prepareVpnOnUi(String vpn) {
        runOnUiThread(() -> prepareVpn(vpn));
    }

    /**
     * "rayvpn" or "ray_vpn" uses request code 71, anything else 70. With the permission already
     * granted it calls onActivityResult directly, so both paths start the backend in the same
     * place.
     */
    private void prepareVpn(String vpn) {
        int requestCode;
        if (!vpn.equals("rayvpn") && !vpn.equals("ray_vpn")) {
            requestCode = 70;
        } else {
            requestCode = 71;
        }
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            vpnPermissionRequested = true;
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // prepare returned null, meaning permission is already held, so no prompt is needed.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Each enabled protocol starts the XD_TUNNEL service with action, type and which_vpn extras; a
     * disabled one falls back to the permission flow of OpenVPN or the ray VPN. The 20 s
     * connecting timeout is armed in every case.
     */
    private void startVpnService() {
        if (vpnType.equals("xd_sh")) {
            if (settings.prefs.getBoolean("global_enable_xd_sh", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                prepareVpnOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_tunnel")) {
            if (settings.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                prepareVpnOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_ray")) {
            if (settings.prefs.getBoolean("global_enable_xd_ray", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                // The ray variant starts the service as "xd_tunnel" and uses which_vpn to select
                // the ray engine.
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            } else {
                prepareVpnOnUi("rayvpn");
            }
        } else {
            prepareVpnOnUi("openvpn");
        }
        // Cleared so the first timeout tick records a fresh start.
        connectingStartTime = null;
        checkConnectingTimeout();
    }

    /**
     * Ticks every 500 ms on progressHandler. progressElapsed and progressRunning are shared
     * fields, so starting a new bar restarts the count for any bar still ticking. The loop ends
     * when the view is gone, the dialog is no longer showing, progress reaches 99%, or
     * progressRunning drops, which shows 100%.
     */
    private void startProgressAnimation(int duration, ProgressView progressView, BottomSheetDialog dialog, boolean withDialog) {
        progressElapsed = 0;
        progressRunning = true;
        try {
            progressView.setProgress(0f);
            progressView.setLabelText("%0");
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Without a dialog only the view's visibility matters; with one, the dialog must
                // also still be showing.
                if (!withDialog || dialog != null) {
                    if (progressView != null && progressView.getVisibility() != View.GONE && (!withDialog || dialog.isShowing())) {
                        if (!progressRunning) {
                            progressView.setLabelText("%100");
                            progressView.setProgress(100f);
                            return;
                        }
                        progressElapsed += 500;
                        // Integer division: with 60,000 ms the first tick shows 500 × 100 / 60000
                        // = 0%, and the tick at 59,500 ms shows 99% and stops the loop.
                        progressView.setLabelText("%" + progressElapsed * 100 / duration);
                        progressView.setProgress(progressElapsed * 100 / duration);
                        if (progressElapsed > duration) {
                            return;
                        }
                        // Stopping at 99% leaves the final 100% to the progressRunning=false path
                        // when the wait ends.
                        if (progressView.getProgress() >= 99f) {
                            return;
                        }
                        progressHandler.postDelayed(this, 500);
                    }
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    /**
     * Runs 1.5 s after onPause and does nothing if the app was resumed. Otherwise it stops a
     * connect in progress (after two counted connects), aborts an open connection dialog unless an
     * ad is showing, ends the process in splash mode, and posts a disconnected notification when
     * appropriate.
     */
    private void onPauseDelayed() {
        if (lifecycleState.equals("resume")) {
            return;
        }
        // The open_app count must exceed 2 before leaving the app cancels a connection that is
        // still starting.
        if (vpnState.equals("connecting") && settings.prefs.getInt("open_app", 0) > 2) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
        }
        if (connectionDialog != null && connectionDialog.isShowing()) {
            Log.e("------>", adShowing + "::::");
            if (!adShowing) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception ignored) {
                }
                try {
                    connectionDialog.dismiss();
                } catch (Exception ignored) {
                }
                hideToastLater();
            }
        }
        // A splash-mode VPN is stopped and the whole process ends, unless an ad or a permission
        // screen explains the pause.
        if (splashVpnMode && !adShowing && !vpnPermissionRequested) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            Runtime.getRuntime().exit(0);
        }
        // The notification goes through the base class's bound OpenVPN service; when it is not
        // bound, the exception is only logged.
        if (!isVpnConnected() && !vpnPermissionRequested && !adShowing) {
            try {
                VpnBaseActivity.vpnService.showNotification(settings.translate("title notification disconnected"), settings.translate("body notification disconnected"), this);
            } catch (Exception e) {
                Log.e("888888>", e + ":");
            }
        }
        if (adShowing) {
            adShowing = false;
        }
    }

    /**
     * Completes a disconnect whose wait ended while the app was paused, then closes the disconnect
     * dialog.
     */
    private void reconnectAfterResume() {
        reconnectOnResume = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        setDisconnected();
        disconnectDialog.dismiss();
    }

    /**
     * Clears the timeout start so checkConnectingTimeout cannot fire after success; the UI work is
     * moved to the UI thread.
     */
    public void onVpnConnected() {
        connectingStartTime = null;
        Log.e("========>", "CONNECTED");
        if (!isActive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(this::onConnectedUi);
    }

    public void onVpnConnectClose() {
        Log.e("----->", "onConnectClose");
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        vpnState.equals("connecting");
    }

    /**
     * Starts a fresh task and then ends the process, so the new activity comes up in a new process
     * with all static and instance state reset.
     */
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * True when any network of type "VPN" is connected, whichever backend or app created it; a
     * query failure counts as false.
     */
    public boolean isVpnNetworkActive() {
        try {
            for (NetworkInfo info : ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
    }

    /**
     * Only WIFI and MOBILE count; an exception while querying counts as available so the app is
     * not blocked.
     */
    private boolean isInternetAvailable() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        try {
            NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getAllNetworkInfo();
            for (NetworkInfo info : allNetworkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifiConnected = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobileConnected = true;
                }
            }
        } catch (Exception e) {
            Log.e("--->", "internet check");
            // Returning true on error means the no-internet sheet appears only when the query
            // succeeds and finds neither network.
            return true;
        }
        return wifiConnected || mobileConnected;
    }

    /**
     * Combines OpenVPN's status with the ray view model's running value.
     */
    public boolean isVpnConnected() {
        return VpnStatus.isConnected() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) && !vpnState.equals("running");
    }

    /**
     * True while OpenVPN is connecting or starting, or while the ray service reports running.
     */
    public boolean isVpnConnecting() {
        if (!VpnStatus.isConnecting() && !Boolean.TRUE.equals(mainViewModel.isRunning().getValue())) {
            return VpnStatus.isStarting();
        }
        return true;
    }

    /**
     * SINGLE_TOP brings back the running activity instead of stacking a new one when the
     * notification is tapped.
     */
    @Override
    public Intent getMainIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Marks the UI disconnected, stops the ray service and the tunnel, and asks OpenVPN's
     * management interface to stop if the service is bound.
     */
    public void stopVpn() {
        try {
            getInstance().setDisconnected();
        } catch (Exception ignored) {
        }
        try {
            Utils.INSTANCE.stopVService(this);
        } catch (Exception ignored) {
        }
        TunnelControl.stop(this);
        OpenVPNService service = VpnBaseActivity.vpnService;
        // The management interface exists only while the OpenVPN service is bound and running.
        if (service != null && service.getManagement() != null) {
            VpnBaseActivity.vpnService.getManagement().stopVPN(false);
        }
    }

    public void vibrateOnUi() {
        runOnUiThread(this::vibrate);
    }

    /**
     * A 50 ms pulse, using VibrationEffect on API 26 and the older duration call below that.
     */
    private void vibrate() {
        if (splashVpnMode) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    /**
     * The key and the third argument mix Secrets values with fixed text; fetchConfig and
     * importRayConfig use this as the second decryption layer.
     */
    @Override
    public String decryptConfig(String data) {
        return CryptoUtils.decrypt(settings.secrets.get6cf9409a3d91e55057d28a9114b6747a(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "openvpnMainActivity", data, "thisToast" + settings.secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }


    /**
     * The boolean reports whether FairBid mediation started; CountryCallback below reports whether
     * ads are allowed.
     */
    public interface InitCallback {
        void onResult(boolean result);
    }

    public interface CountryCallback {
        void onResult(boolean result);
    }

}
