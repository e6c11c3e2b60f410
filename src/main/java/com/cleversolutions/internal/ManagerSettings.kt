package com.cleversolutions.internal

/**
 * The settings the app gives the SDK; all managers share them.
 */
class ManagerSettings {
    /**
     * 0 fastest, 1 fast, 2 optimal, 3 slow, 4 slowest, 5 manual: a manual manager loads only when
     * the app asks.
     */
    var loadingMode = 2
    var analyticsCollectionEnabled = false

    /** Seconds a banner stays before the next one is loaded. */
    var bannerRefreshInterval = 30
        private set

    /** Seconds that must pass after an interstitial closes before the next one shows. */
    var interstitialInterval = 0
    val testDeviceIDs = mutableSetOf<String>()

    /** 0 undefined, 1 children, 2 not children. */
    var taggedAudience = 0

    /** 0 undefined, 1 accepted, 2 denied. */
    var userConsent = 0

    /** 0 undefined, 1 opt out of sale, 2 opt in. */
    var ccpaStatus = 0

    /** Where remote settings are loaded from; null loads none. */
    var settingsUrl: String? = null

    var mutedAdSounds = false
        set(value) {
            field = value
            Config.debugSettings.forEachAdapter { it.onMuteAdSoundsChanged(value) }
        }

    var debugMode = false
        set(value) {
            field = value
            Config.debugSettings.forEachAdapter { it.onDebugModeChanged(value) }
        }

    fun setBannerInterval(seconds: Int) {
        bannerRefreshInterval = seconds
    }
}
