// Stand-in for the IronSource SDK: its version.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static String getSDKVersion() {
        return "7.1.6.1";
    }
}
