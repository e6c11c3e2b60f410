// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    // Every zone is rewarded-capable in this stand-in.
    public boolean isRewarded() {
        return true;
    }
}
