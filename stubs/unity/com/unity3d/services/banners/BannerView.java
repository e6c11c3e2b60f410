// Stand-in for the Unity Ads SDK: minimal fake, callbacks posted to the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;
import com.unity3d.ads.UnityAds;

/**
 * Fakes a Unity banner as a gray text label. It loads unless the placement id contains "nofill"
 * and makes no network request, unlike the real SDK.
 */
public class BannerView extends TextView {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo info);

        void onBannerLeftApplication(BannerView view);

        void onBannerClick(BannerView view);
    }

    private final String placementId;
    private IListener listener;
    public boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        setBackgroundColor(Color.DKGRAY);
        setText("Unity");
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        UnityAds.post(() -> {
            if (listener == null) return;
            if (placementId.contains("nofill"))
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL));
            else listener.onBannerLoaded(this);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
