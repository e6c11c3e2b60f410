// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

public enum AdColonyAdSize { BANNER, LEADERBOARD, MEDIUM_RECTANGLE, SKYSCRAPER }
