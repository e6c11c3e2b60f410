// Stand-in for the Audience Network SDK: a banner, shown as a coloured text view.
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final String placementId;
    private boolean invalidated;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(0xFF4267B2);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        setText("Audience Network");
    }

    public LoadConfig buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void loadAd(LoadConfig config) {
        AdListener l = config.listener;
        // Only "nofill" in the placement id decides the outcome here, where the SDK fetches an ad
        // over the network.
        AudienceNetworkAds.post(() -> {
            if (placementId.contains("nofill")) l.onError(this, AdError.NO_FILL);
            else l.onAdLoaded(this);
        });
    }

    public boolean isAdInvalidated() {
        return invalidated;
    }

    public void destroy() {
        invalidated = true;
    }
}
