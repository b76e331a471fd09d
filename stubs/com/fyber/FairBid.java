// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

public class FairBid {
    private FairBidListener listener;

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    public FairBid d() {
        return this;
    }

    public FairBid withFairBidListener(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(Activity activity) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::mediationStarted);
        }
    }
}
