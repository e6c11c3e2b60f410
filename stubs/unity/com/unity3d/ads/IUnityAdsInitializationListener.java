// Stand-in for the Unity Ads SDK: minimal fake, callbacks posted to the main looper.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
