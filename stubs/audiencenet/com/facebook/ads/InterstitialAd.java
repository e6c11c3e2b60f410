// Stand-in for the Audience Network SDK: interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public boolean show() {
        if (!use()) return false;
        InterstitialAdListener l = (InterstitialAdListener) listener;
        // Dismissal follows display at once, without any user action.
        AudienceNetworkAds.post(() -> l.onInterstitialDisplayed(this));
        AudienceNetworkAds.post(() -> l.onInterstitialDismissed(this));
        return true;
    }
}
