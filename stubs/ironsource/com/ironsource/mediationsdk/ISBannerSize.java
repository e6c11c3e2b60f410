// Stand-in for the IronSource SDK: banner sizes.
package com.ironsource.mediationsdk;

public enum ISBannerSize {
    BANNER, LARGE, RECTANGLE
}
