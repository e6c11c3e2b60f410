// Stand-in for the Google Mobile Ads SDK: key class for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
