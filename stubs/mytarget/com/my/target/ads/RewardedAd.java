// Stand-in for the myTarget SDK: a single-use rewarded ad; slot 404 answers no ad, any other fills.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }

    private final int slotId;
    private RewardedAdListener listener;
    private boolean loaded;

    public RewardedAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    // Callbacks are dropped once the ad is destroyed.
    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) r.run();
        });
    }

    public void load() {
        post(() -> {
            if (slotId == 404) listener.onNoAd("No ad", this);
            else {
                loaded = true;
                listener.onLoad(this);
            }
        });
    }

    // Does nothing unless loaded and not yet shown.
    public void show() {
        if (!loaded) return;
        loaded = false;
        post(() -> listener.onDisplay(this));
        post(() -> listener.onReward(new Reward(), this));
        post(() -> listener.onDismiss(this));
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
