// Stand-in for the Audience Network SDK: rewarded video ad.
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public boolean show() {
        if (!use()) return false;
        RewardedVideoAdListener l = (RewardedVideoAdListener) listener;
        AudienceNetworkAds.post(() -> l.onLoggingImpression(this));
        // Completion and reward come without any video playing.
        AudienceNetworkAds.post(l::onRewardedVideoCompleted);
        AudienceNetworkAds.post(l::onRewardedVideoClosed);
        return true;
    }
}
