// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

public class Rewarded extends Interstitial {
    private static volatile RewardedListener listener;

    public static void setRewardedListener(RewardedListener l) {
        listener = l;
    }

    public static void request(String placementId) {
        answerUnavailable(listener, placementId);
    }
}
