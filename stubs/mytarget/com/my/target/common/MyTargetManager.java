// Stand-in for the myTarget SDK: init, which always succeeds, and the debug flag.
package com.my.target.common;

import android.content.Context;

public class MyTargetManager {
    public static boolean initialized, debugMode;

    public static void initSdk(Context context) {
        initialized = true;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
}
