// Stand-in for the IronSource SDK: demand-only interstitial callbacks.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyInterstitialListener {
    void onInterstitialAdReady(String adId);

    void onInterstitialAdLoadFailed(String adId, IronSourceError error);

    void onInterstitialAdOpened(String adId);

    void onInterstitialAdClosed(String adId);

    void onInterstitialAdShowFailed(String adId, IronSourceError error);

    void onInterstitialAdClicked(String adId);
}
