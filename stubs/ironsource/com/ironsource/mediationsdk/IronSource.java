// Stand-in for the IronSource SDK: demand-only full-screen ads and banners; settings kept where tests can read them.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    public static final Map<String, String> metaData = new HashMap<>();
    public static Boolean consent;
    public static boolean adaptersDebug;
    public static LogListener logListener;
    public static IronSourceSegment segment;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> interstitialReady = new HashSet<>(), rewardedReady = new HashSet<>();

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static IronSourceError noFill(String id) {
        return id.contains("nofill") ? new IronSourceError(509, "No Fill") : null;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener l) {
        interstitialListener = l;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener l) {
        rewardedListener = l;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean on) {
        consent = on;
    }

    public static void setAdaptersDebug(boolean on) {
        adaptersDebug = on;
    }

    public static void setLogListener(LogListener l) {
        logListener = l;
    }

    public static void setSegment(IronSourceSegment s) {
        segment = s;
    }

    /**
     * Initialization does nothing in this stub, whereas the SDK sets up the given ad units with
     * the app key.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... units) {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
    }

    /**
     * Both lifecycle calls are no-ops in this stub.
     */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String id) {
        // The answer comes on the next main-thread turn with no network request: an id containing
        // "nofill" fails with code 509, and any other id becomes ready.
        post(() -> {
            IronSourceError e = noFill(id);
            if (e != null) interstitialListener.onInterstitialAdLoadFailed(id, e);
            else {
                interstitialReady.add(id);
                interstitialListener.onInterstitialAdReady(id);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String id) {
        return interstitialReady.contains(id);
    }

    public static void showISDemandOnlyInterstitial(String id) {
        ISDemandOnlyInterstitialListener l = interstitialListener;
        if (!interstitialReady.remove(id)) {
            post(() -> l.onInterstitialAdShowFailed(id, new IronSourceError(0, "Not ready")));
            return;
        }
        post(() -> l.onInterstitialAdOpened(id));
        post(() -> l.onInterstitialAdClosed(id));
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String id) {
        post(() -> {
            IronSourceError e = noFill(id);
            if (e != null) rewardedListener.onRewardedVideoAdLoadFailed(id, e);
            else {
                rewardedReady.add(id);
                rewardedListener.onRewardedVideoAdLoadSuccess(id);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String id) {
        return rewardedReady.contains(id);
    }

    public static void showISDemandOnlyRewardedVideo(String id) {
        ISDemandOnlyRewardedVideoListener l = rewardedListener;
        if (!rewardedReady.remove(id)) {
            post(() -> l.onRewardedVideoAdShowFailed(id, new IronSourceError(0, "Not ready")));
            return;
        }
        post(() -> l.onRewardedVideoAdOpened(id));
        // The reward fires straight after opening, with no video played.
        post(() -> l.onRewardedVideoAdRewarded(id));
        post(() -> l.onRewardedVideoAdClosed(id));
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        // The size is ignored here, unlike the SDK, which sizes the banner by it.
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        post(() -> {
            BannerListener l = banner.getBannerListener();
            if (l == null) return;
            IronSourceError e = noFill(placement);
            if (e != null) l.onBannerAdLoadFailed(e);
            else l.onBannerAdLoaded();
        });
    }

    // A destroyed banner reports nothing more.
    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setBannerListener(null);
    }
}
