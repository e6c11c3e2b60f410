// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    static final Set<String> zones = new HashSet<>();
    static Context context;
    static AdColonyAppOptions options;
    static AdColonyRewardListener rewardListener;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean configure(Context ctx, AdColonyAppOptions opts, String appId, String... zoneIds) {
        context = ctx;
        options = opts;
        Collections.addAll(zones, zoneIds);
        return true;
    }

    public static AdColonyAppOptions getAppOptions() {
        return options;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.contains(zoneId) ? new AdColonyZone(zoneId) : null;
    }

    /**
     * Fills every zone whose ID lacks nofill and reports no fill for the rest, unlike the real
     * SDK, which requests an ad over the network.
     */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        post(() -> {
            if (zoneId.contains("nofill")) listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
        });
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        post(() -> {
            if (zoneId.contains("nofill")) listener.onRequestNotFilled(new AdColonyZone(zoneId));
            else listener.onRequestFilled(new AdColonyAdView(context, zoneId));
        });
        return true;
    }
}
