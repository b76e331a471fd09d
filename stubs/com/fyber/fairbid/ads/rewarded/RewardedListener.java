// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);

    void onCompletion(String placementId, boolean userRewarded);

    void onRequestStart(String placementId, String requestId);
}
