// Stand-in for the Audience Network SDK: init, which always succeeds.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.List;

public class AudienceNetworkAds {
    public static boolean initialized;
    public static List<String> placementIds;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static class InitResult {
        public boolean isSuccess() {
            return true;
        }

        public String getMessage() {
            return "";
        }
    }

    public static class InitSettingsBuilder {
        private List<String> ids;
        private InitListener listener;

        public InitSettingsBuilder withPlacementIds(List<String> ids) {
            this.ids = ids;
            return this;
        }

        public InitSettingsBuilder withInitListener(InitListener l) {
            listener = l;
            return this;
        }

        public void initialize() {
            // The placement ids are only stored for tests to read, and initialization finishes on
            // the next main-thread turn without contacting any server.
            placementIds = ids;
            post(() -> {
                initialized = true;
                if (listener != null) listener.onInitialized(new InitResult());
            });
        }
    }
}
