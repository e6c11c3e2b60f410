// Stand-in for the IronSource SDK: holds the current activity.
package com.ironsource.mediationsdk.utils;

import android.app.Activity;

public class ContextProvider {
    private static final ContextProvider INSTANCE = new ContextProvider();
    public Activity activity;

    public static ContextProvider getInstance() {
        return INSTANCE;
    }

    public void updateActivity(Activity activity) {
        this.activity = activity;
    }
}
