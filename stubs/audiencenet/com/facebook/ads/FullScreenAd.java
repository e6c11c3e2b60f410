// Stand-in for the Audience Network SDK: shared state of a single-use full-screen ad.
package com.facebook.ads;

public abstract class FullScreenAd implements Ad {
    private final String placementId;
    AdListener listener;
    private boolean loaded, invalidated;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    public LoadConfig buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        AudienceNetworkAds.post(() -> {
            if (placementId.contains("nofill")) listener.onError(this, AdError.NO_FILL);
            else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    // Uses the ad up; false if it was not ready.
    boolean use() {
        boolean ready = loaded && !invalidated;
        loaded = false;
        invalidated = true;
        return ready;
    }

    public void destroy() {
        use();
    }
}
