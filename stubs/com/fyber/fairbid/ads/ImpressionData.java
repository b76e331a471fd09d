// Stand-in for the FairBid ad SDK (not served): mediation starts, no ad is ever available.
package com.fyber.fairbid.ads;

public interface ImpressionData {
}
