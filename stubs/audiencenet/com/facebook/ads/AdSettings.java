// Stand-in for the Audience Network SDK: settings, kept where tests can read them.
package com.facebook.ads;

import android.content.Context;

/**
 * The setters only record values in public fields, and nothing here changes how ads load, as the
 * SDK's settings would.
 */
public class AdSettings {
    public static boolean testMode, debugBuild, sdkDebugger, mixedAudience;
    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry, dataProcessingState;

    public static void setTestMode(boolean on) {
        testMode = on;
    }

    public static void setDebugBuild(boolean on) {
        debugBuild = on;
    }

    public static void turnOnSDKDebugger(Context context) {
        sdkDebugger = true;
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static void setMixedAudience(boolean on) {
        mixedAudience = on;
    }
}
