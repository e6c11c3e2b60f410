/*
 * The app's view of a mediation manager. Through it the app can switch ad types on and off, watch
 * load and status events, load and show fullscreen ads, and control banners, pausing and the ads
 * shown when the app returns. CAS.initialize returns one of these and makes it the default.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.internal.ManagerSettings

/**
 * A mediation manager: the waterfalls of banner, interstitial and rewarded ads for one id.
 */
interface MediationManager {
    val managerID: String
    val settings: ManagerSettings
    var bannerSize: AdSize
    /**
     * One event for all types; each listener hears every type's load result.
     */
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    val onStatusChanged: CASEvent<AdStatusListener>
    var lastPageAdContent: LastPageAdContent?
    val isDemoAdMode: Boolean
    val isFullscreenAdVisible: Boolean

    fun getLastActiveMediation(type: AdType): String?
    fun getMediationOrder(type: AdType): List<MediationInfo>
    fun getMediationStatus(type: AdType): List<AdStatusHandler>
    fun hideBanner()
    fun isAdReady(type: AdType): Boolean
    /**
     * Takes an AdType, not the flag bits that initialize takes.
     */
    fun isEnabled(type: AdType): Boolean
    fun isValidCallback(type: AdType, callback: AdCallback): Boolean
    fun loadInterstitial()
    fun loadRewardedAd()
    fun loadRewardedVideo()
    fun onPause()
    fun onResume()
    fun setEnabled(type: AdType, enabled: Boolean)
    fun setManualPauseControl(enabled: Boolean)

    /**
     * Neither old form takes an activity; showInterstitial and showRewardedAd take the one to show
     * from.
     */
    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType, callback: AdCallback?)

    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType)
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun showRewardedAd(activity: Activity, callback: AdCallback?)
    fun skipNextAppReturnAds()
    fun disableAppReturnAds()
    /**
     * Takes the callback that app-return ads report their show events to.
     */
    fun enableAppReturnAds(callback: AdCallback)
}
