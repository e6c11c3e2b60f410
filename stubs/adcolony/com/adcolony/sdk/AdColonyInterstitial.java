// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean used;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    /**
     * Plays nothing, unlike the real SDK: it posts opened, a reward and closed, in turn.
     */
    public boolean show() {
        if (used) return false;
        used = true;
        AdColony.post(() -> listener.onOpened(this));
        AdColony.post(() -> {
            AdColonyRewardListener r = AdColony.rewardListener;
            if (r != null) r.onReward(new AdColonyReward(zoneId));
        });
        AdColony.post(() -> listener.onClosed(this));
        return true;
    }

    public void destroy() {
        used = true;
    }
}
