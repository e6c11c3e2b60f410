// Stand-in for the Audience Network SDK: its version.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.5.1";
}
