// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdColonyAdView extends TextView {
    private final String zoneId;
    public boolean destroyed;

    AdColonyAdView(Context context, String zoneId) {
        super(context);
        this.zoneId = zoneId;
        setBackgroundColor(Color.rgb(0, 90, 160));
        setText("AdColony");
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
        destroyed = true;
    }
}
