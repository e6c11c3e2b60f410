// Stand-in for the Unity Ads SDK: minimal fake, callbacks posted to the main looper.
package com.unity3d.services.banners;

public enum BannerErrorCode { NO_FILL }
