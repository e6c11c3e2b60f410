// Stand-in for the IronSource SDK: a banner, shown as a coloured frame with the network's name.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.ironsource.mediationsdk.sdk.BannerListener;

/**
 * Shows a fixed-colour frame labelled "IronSource", not ad content, and never calls its listener.
 */
public class IronSourceBannerLayout extends FrameLayout {
    private BannerListener bannerListener;

    public IronSourceBannerLayout(Context context) {
        super(context);
        setBackgroundColor(0xFF1B2A4E);
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setText("IronSource");
        addView(text, new LayoutParams(-1, -1));
    }

    public BannerListener getBannerListener() {
        return bannerListener;
    }

    public void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }
}
