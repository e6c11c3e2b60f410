// Stand-in for the myTarget SDK: a single-use interstitial; slot 404 answers no ad, any other fills.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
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
        post(() -> listener.onDismiss(this));
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
