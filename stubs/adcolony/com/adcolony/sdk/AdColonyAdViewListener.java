// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public abstract void onRequestFilled(AdColonyAdView ad);

    public void onRequestNotFilled(AdColonyZone zone) {}

    public void onLeftApplication(AdColonyAdView ad) {}

    public void onOpened(AdColonyAdView ad) {}

    public void onClicked(AdColonyAdView ad) {}

    public void onClosed(AdColonyAdView ad) {}
}
