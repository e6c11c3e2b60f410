// Stand-in for the Google Mobile Ads SDK: shared load/show behaviour of its full-screen ads (not an SDK class).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.function.Consumer;

public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected static void load(String adUnitId, Runnable loaded, Consumer<LoadAdError> failed) {
        boolean fill = !adUnitId.contains("nofill");
        post(() -> {
            if (fill) loaded.run();
            else failed.accept(LoadAdError.noFill());
        });
    }

    /** Single use: a second show fails. */
    protected void present(OnUserEarnedRewardListener reward) {
        if (shown) {
            fire(c -> c.onAdFailedToShowFullScreenContent(new AdError(0, "The ad has already been shown.")));
            return;
        }
        shown = true;
        fire(FullScreenContentCallback::onAdShowedFullScreenContent);
        if (reward != null) post(() -> reward.onUserEarnedReward(new RewardItem()));
        // Dismissal follows showing at once, with no user action, unlike the SDK, where it comes
        // when the user closes the ad.
        fire(FullScreenContentCallback::onAdDismissedFullScreenContent);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void fire(Consumer<FullScreenContentCallback> event) {
        post(() -> {
            if (callback != null) event.accept(callback);
        });
    }
}
