// Stand-in for the Google Mobile Ads SDK.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the Google Mobile Ads class, this stub holds only network extras and location, and
 * build() also records the request in last.
 */
public class AdRequest {
    /** The last request built, read back by tests. */
    public static AdRequest last;
    private final Map<Class<?>, Bundle> extras;
    private final Location location;

    AdRequest(Builder b) {
        extras = b.extras;
        location = b.location;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapter) {
        return extras.get(adapter);
    }

    public Location getLocation() {
        return location;
    }

    public static class Builder {
        final Map<Class<?>, Bundle> extras = new HashMap<>();
        Location location;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            extras.put(adapter, bundle);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return last = new AdRequest(this);
        }
    }
}
