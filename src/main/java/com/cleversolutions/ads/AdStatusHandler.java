package com.cleversolutions.ads;

/**
 * The state of one network in a waterfall, as the app sees it.
 */
public interface AdStatusHandler {
    AdType getAdType();

    String getIdentifier();

    String getStatus();

    String getError();

    double getCpm();

    int getPriceAccuracy();

    String getNetwork();

    String getVersionInfo();

    boolean isAdCached();
}
