// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static void setLogLevel(int level) {
    }

    public static void setGdprConsent(boolean given) {
    }

    public static void currentAudienceIsAChild() {
    }
}
