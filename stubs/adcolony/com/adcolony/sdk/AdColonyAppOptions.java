// Stand-in for the AdColony SDK: minimal fake, callbacks posted to the main looper.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the AdColony class, this stub keeps each option only in public fields and each setter
 * just returns itself, reaching no SDK.
 */
public class AdColonyAppOptions {
    public boolean testModeEnabled, keepScreenOn;
    public Boolean multiWindowEnabled;
    public String originStore;
    public final Map<String, Boolean> privacyFrameworkRequired = new HashMap<>();
    public final Map<String, String> privacyConsentString = new HashMap<>();

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
        return this;
    }

    public AdColonyAppOptions setKeepScreenOn(boolean keep) {
        keepScreenOn = keep;
        return this;
    }

    public AdColonyAppOptions setMultiWindowEnabled(boolean enabled) {
        multiWindowEnabled = enabled;
        return this;
    }

    public AdColonyAppOptions setOriginStore(String store) {
        originStore = store;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyFrameworkRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        privacyConsentString.put(framework, consent);
        return this;
    }
}
