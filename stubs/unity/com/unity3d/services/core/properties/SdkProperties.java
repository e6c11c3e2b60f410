// Stand-in for the Unity Ads SDK: minimal fake, callbacks posted to the main looper.
package com.unity3d.services.core.properties;

public class SdkProperties {
    public static String getVersionName() {
        return "3.7.2";
    }
}
