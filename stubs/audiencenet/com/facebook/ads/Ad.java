// Stand-in for the Audience Network SDK: an ad, and the load config its buildLoadAdConfig() makes.
package com.facebook.ads;

public interface Ad {
    final class LoadConfig {
        AdListener listener;

        public LoadConfig withAdListener(AdListener l) {
            listener = l;
            return this;
        }

        public LoadConfig build() {
            return this;
        }
    }
}
