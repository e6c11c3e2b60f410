// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

public class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean success() {
        return true;
    }
}
