// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.mediation.MediatedNetwork;

public interface FairBidListener {
    void mediationFailedToStart(String errorMessage, int errorCode);

    void mediationStarted();

    void onNetworkFailedToStart(MediatedNetwork network, String errorMessage);

    void onNetworkStarted(MediatedNetwork network);
}
