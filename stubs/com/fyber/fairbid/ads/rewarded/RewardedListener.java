// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public interface RewardedListener extends InterstitialListener {
    void onCompletion(String placementId, boolean userRewarded);
}
