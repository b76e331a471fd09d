// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public class Interstitial {
    private static volatile InterstitialListener listener;

    public static void setInterstitialListener(InterstitialListener l) {
        listener = l;
    }

    public static void request(String placementId) {
        answerUnavailable(listener, placementId);
    }

    static void answerUnavailable(InterstitialListener l, String placementId) {
        if (l != null) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> l.onRequestStart(placementId, placementId));
            main.post(() -> l.onUnavailable(placementId));
        }
    }

    /**
     * Always false here, whereas the real SDK returns true once an ad for the placement has
     * loaded.
     */
    public static boolean isAvailable(String placementId) {
        return false;
    }

    public static void show(String placementId, Activity activity) {
    }

    public static ImpressionData getImpressionData(String placementId) {
        return null;
    }

    public static void disableAutoRequesting(String placementId) {
    }
}
