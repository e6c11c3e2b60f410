// Stand-in for the IronSource SDK: demand-only rewarded video callbacks.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyRewardedVideoListener {
    void onRewardedVideoAdLoadSuccess(String adId);

    void onRewardedVideoAdLoadFailed(String adId, IronSourceError error);

    void onRewardedVideoAdOpened(String adId);

    void onRewardedVideoAdRewarded(String adId);

    void onRewardedVideoAdClosed(String adId);

    void onRewardedVideoAdShowFailed(String adId, IronSourceError error);

    void onRewardedVideoAdClicked(String adId);
}
