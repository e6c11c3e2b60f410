/*
 * Connects the Google Mobile Ads SDK to the CAS mediation layer: the adapter sets up and starts
 * the SDK, then creates one agent per ad format that loads and shows ads and passes SDK events
 * back to CAS. Setup runs in initMain, holds the IronSource network locked until AdMob reports
 * completion, and finishes through run() with a delayed callback. Banner, interstitial and
 * rewarded agents build requests through AdMobUtils and route SDK callbacks through the shared
 * FullScreenListener or AdListenerAdapter. App open ads use a separate wrapper that builds its own
 * request and reports to caller-supplied callbacks instead of an agent.
 */
package com.cleversolutions.adapters.admob

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Acts as its own OnInitializationCompleteListener and Runnable, so MobileAds.initialize and
 * CASHandler.post both receive this same instance.
 */
internal class AdMobMediationAdapter : MediationAdapter("AdMob"), OnInitializationCompleteListener, Runnable {

    override val isEarlyInit = true

    override val requiredVersion = ""
    override fun getVersionAndVerify(): String = "20.2.0"

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(3)
    }

    override fun initMain() {
        val context = contextService.context
        // On Android 8.0 and 8.1 only, devices with under 1500 MiB of total RAM fail
        // initialization and return before any SDK setup; other API levels skip this check.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Converts bytes to MiB, for example 2147483648 / 1048576 = 2048, which passes the
            // 1500 check.
            val totalMemory = memoryInfo.totalMem / 1048576L
            if (totalMemory < 1500) {
                onInitialized(false, "Not supported Android 8")
                return
            }
        }
        // A mismatch or lookup error only produces a warning; initialization continues either way.
        verifyAppId(context)

        // Starts from the SDK's current configuration, so values not set here are kept.
        val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
        applyAudienceTags(requestConfiguration)
        if (settings.testDeviceIDs.isNotEmpty()) {
            // Test device IDs are applied only when the list is non-empty, leaving any existing
            // ones untouched otherwise.
            requestConfiguration.setTestDeviceIds(settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(requestConfiguration.build())

        // Stops the SDK from initializing its own mediation adapters; IronSource is locked before
        // initialize and stays held until run() unlocks it.
        MobileAds.disableMediationAdapterInitialization(context)
        lockInitializeNetwork("IronSource")
        MobileAds.initialize(context, this)

        // Applies the current mute setting once at startup; later changes arrive through
        // onMuteAdSoundsChanged.
        onMuteAdSoundsChanged(settings.mutedAdSounds)
    }

    /**
     * Reads the application ID from the manifest metadata and compares it with appID; any
     * exception, such as metaData being null when no meta-data exists, is caught and logged as a
     * warning.
     */
    private fun verifyAppId(context: Context) {
        try {
            val info = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
            )
            val value = info.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
            if (value != appID) {
                warning("The Google Mobile Ads SDK was initialized incorrectly. Please set a valid App ID inside the AndroidManifest." +
                        "\nValid: $appID" +
                        "\nCurrent: $value")
            }
        } catch (ex: Throwable) {
            warning(ex.toString())
        }
    }

    /**
     * taggedAudience 2 sets both the child-directed and under-age tags to FALSE, 1 sets both to
     * TRUE, and any other value, including 0, sets both to UNSPECIFIED.
     */
    private fun applyAudienceTags(requestConfiguration: RequestConfiguration.Builder) {
        if (settings.taggedAudience == 2) {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
        } else if (settings.taggedAudience == 1) {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            requestConfiguration.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            requestConfiguration.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
    }

    /**
     * Called by the SDK when initialization ends; a null status only skips the adapter count log,
     * and completion is still posted through CASHandler.
     */
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {
        if (initializationStatus != null) {
            warning("Admob initialized with ${initializationStatus.adapterStatusMap.size} adapters")
        }
        // Brige to post completion IronSource.
        CASHandler.post(this)
    }

    /**
     * Runs from the post in onInitializationComplete: IronSource is released first, then CAS
     * completion is signalled after the delay.
     */
    override fun run() {
        unlockInitializeNetwork("IronSource")
        // Delay of 1 second for initialization complete from AdMob.
        onInitializeDelayed(1000)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * Reads the ad unit from banner_AdUnit, falling back to the built-in ID; the !! relies on
     * getString returning non-null when a default is given.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val id = info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111", null)!!
        return BannerAgent(id)
    }

    /**
     * Keeps a single AdView that is reused while the requested size stays the same, and replaced
     * when the size changes, a load fails or the ad is disposed.
     */
    private class BannerAgent(private val adUnitId: String) : MediationBannerAgent(false) {

        private var adView: AdView? = null
        /**
         * One listener per agent, attached to whichever AdView is current in onRequestMainThread.
         */
        private val adListener = AdListenerAdapter(this)

        override fun getVersionInfo(): String = "20.2.0"

        override fun getView(): AdView? = adView
        fun setAdView(view: AdView?) {
            adView = view
        }

        /**
         * Destroys the view on the main-thread path and clears the reference, so the next
         * requestAd builds a fresh AdView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            setAdView(null)
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only AdView targets get destroy(); other targets get just the base handling.
            if (target is AdView) {
                target.destroy()
            }
        }

        /**
         * Three paths: no view or a size change destroys the old view and builds a new one; an
         * unchanged view that is already ready reports onAdLoaded at once and returns without a
         * new request; otherwise the existing view is reloaded. For example, loadedSize BANNER
         * with size LEADERBOARD creates a new view sized by AdMobUtils.toAdSize.
         */
        override fun requestAd() {
            if (view == null || size != loadedSize) {
                destroyMainThread(view)
                loadedSize = size
                val newView = AdView(contextService.context)
                adView = newView
                newView.setBackgroundColor(Color.TRANSPARENT)
                newView.setAdSize(AdMobUtils.toAdSize(size, contextService))
                newView.adUnitId = adUnitId
            } else if (isAdReady) {
                onAdLoaded()
                return
            }
            // Refresh is enabled when the agent is overpriced or the banner refresh interval is
            // anything other than 30; with interval 30 and not overpriced it is disabled.
            setRefreshable(isOverpriced || adSettings.bannerRefreshInterval != 30)
            super.requestAd()
            // The actual load happens in onRequestMainThread.
            requestMainThread()
        }

        /**
         * Pauses the view before loading so it stays paused until showAd resumes it; the !! relies
         * on requestAd having set a view first.
         */
        override fun onRequestMainThread() {
            view!!.apply {
                pause()
                adListener = this@BannerAgent.adListener
                loadAd(AdMobUtils.createAdRequest(this@BannerAgent))
            }
        }

        /**
         * A failed load discards the view, so the next request starts from a new AdView instead of
         * reusing the failed one.
         */
        override fun onAdFailedToLoad(description: String?, elapsedMillis: Float) {
            destroyMainThread(view)
            setAdView(null)
            super.onAdFailedToLoad(description, elapsedMillis)
        }

        override fun showAd() {
            setRefreshable(isOverpriced || adSettings.bannerRefreshInterval != 30)
            super.showAd()
            // Resumes the view paused in onRequestMainThread or hideAd; the !! needs a loaded
            // view.
            view!!.resume()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val id = info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/8691691433", null)!!
        return InterstitialAgent(id)
    }

    /**
     * Holds the loaded InterstitialAd only between a successful load and disposeAd.
     */
    private class InterstitialAgent(private val adUnitId: String) : MediationAgent() {

        override fun getVersionInfo(): String = "20.2.0"

        private var interstitialAd: InterstitialAd? = null
        private val callback = FullScreenListener(this)

        override fun disposeAd() {
            super.disposeAd()
            // Detaches the shared callback before dropping the ad, so the released ad no longer
            // reports into this agent.
            interstitialAd?.fullScreenContentCallback = null
            interstitialAd = null
        }

        /**
         * Counts as cached only when the base state agrees and an ad object is actually held.
         */
        override fun isAdCached(): Boolean {
            return super.isAdCached() && interstitialAd != null
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun onRequestMainThread() {
            InterstitialAd.load(contextService.context, adUnitId, AdMobUtils.createAdRequest(this),
                    object : InterstitialAdLoadCallback() {
                        // Stores the ad and attaches the full-screen callback before signalling
                        // success, so a show triggered from onAdLoaded finds both in place.
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            this@InterstitialAgent.interstitialAd = interstitialAd
                            interstitialAd.fullScreenContentCallback = callback
                            this@InterstitialAgent.onAdLoaded()
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            this@InterstitialAgent.onAdFailedToLoad(loadAdError.message)
                        }
                    })
        }

        /**
         * Requires a loaded ad and shows it on the activity returned by findActivity.
         */
        override fun showAd() {
            interstitialAd!!.show(findActivity())
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val id = info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917", null)!!
        return RewardedAgent(id)
    }

    /**
     * Follows the same load and show flow as InterstitialAgent and also listens for the reward
     * itself.
     */
    class RewardedAgent(private val adUnitId: String) : MediationAgent(), OnUserEarnedRewardListener {

        override fun getVersionInfo(): String = ""

        private var rewardedAd: RewardedAd? = null
        private val callback = FullScreenListener(this)

        override fun disposeAd() {
            // Here the callback and ad are cleared before super.disposeAd runs.
            rewardedAd?.fullScreenContentCallback = null
            rewardedAd = null
            super.disposeAd()
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && rewardedAd != null
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun onRequestMainThread() {
            RewardedAd.load(contextService.context, adUnitId, AdMobUtils.createAdRequest(this),
                    object : RewardedAdLoadCallback() {
                        override fun onAdLoaded(ad: RewardedAd) {
                            rewardedAd = ad
                            ad.fullScreenContentCallback = callback
                            this@RewardedAgent.onAdLoaded()
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            this@RewardedAgent.onAdFailedToLoad(loadAdError.message)
                        }
                    })
        }

        override fun showAd() {
            // Passes itself as the reward listener, so onUserEarnedReward fires when the user
            // earns the reward.
            rewardedAd!!.show(findActivity(), this)
        }

        /**
         * Earning the reward is reported as completion; closing is still reported separately
         * through FullScreenListener.
         */
        override fun onUserEarnedReward(rewardItem: RewardItem) {
            onAdCompleted()
        }
    }

    /**
     * Serves app open ads outside the agent model: it is its own load callback, keeps at most one
     * loaded AppOpenAd and returns fixed values from the status getters.
     */
    private class AppOpenAdWrapper(private val adUnitId: String, manager: CASAppOpen)
        : AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {

        override fun getAdType(): AdType = AdType.None

        override fun getIdentifier(): String = "AdMob"
        override fun getStatus(): String = ""
        override fun getError(): String = ""
        override fun getCpm(): Double = 0.0
        override fun getPriceAccuracy(): Int = 0
        override fun getNetwork(): String = "AdMob"
        override fun getVersionInfo(): String = ""

        private var appOpenAd: AppOpenAd? = null
        private var callback: LoadAdCallback? = null

        /**
         * Both availability checks are true only while a loaded ad is held and not yet shown.
         */
        override fun isAdAvailable(): Boolean {
            return appOpenAd != null
        }

        override fun isAdCached(): Boolean {
            return appOpenAd != null
        }

        /**
         * Keeps the caller's callback for the next load result and builds the request from the
         * global CAS.settings, using the same userConsent 2 and ccpaStatus 1 rules as AdMobUtils
         * but without its metadata overrides; orientation follows landscape.
         */
        override fun loadAd(context: Context, landscape: Boolean, loadCallback: LoadAdCallback?) {
            callback = loadCallback
            val adRequest = AdRequest.Builder()
            val extras = Bundle()
            if (CAS.settings.userConsent == 2) {
                extras.putString("npa", "1")
            }
            if (CAS.settings.ccpaStatus == 1) {
                extras.putInt("rdp", 1)
            }
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            CAS.targetingOptions.location?.let {
                adRequest.setLocation(it)
            }
            AppOpenAd.load(context, adUnitId, adRequest.build(),
                    if (landscape) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    this)
        }

        /**
         * Exceptions from the caller's callback are caught and logged so they do not escape into
         * the SDK callback; the callback is then cleared so each load reports once.
         */
        override fun onAdLoaded(appOpenAd: AppOpenAd) {
            this.appOpenAd = appOpenAd
            try {
                callback?.onAdLoaded()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            callback = null
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Drops any earlier loaded ad, so a failed reload leaves nothing to show.
            appOpenAd = null
            try {
                callback?.onAdFailedToLoad(com.cleversolutions.ads.AdError(error.code, error.message))
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            callback = null
        }

        override fun toggleIgnoreMode() {
            // Nothing to do
        }

        /**
         * Each loaded ad can be shown once: the reference is cleared before showing, so a second
         * call before the next load reports Not ready. Without an adCallback the ad is shown with
         * no full-screen callback attached.
         */
        override fun show(activity: Activity, adCallback: AdCallback?, immersive: Boolean) {
            val ad = appOpenAd
            if (ad == null) {
                adCallback?.onShowFailed("Not ready")
                return
            }
            appOpenAd = null
            if (adCallback != null) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdShowedFullScreenContent() {
                        adCallback.onShown(this@AppOpenAdWrapper)
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
                        adCallback.onShowFailed(error?.message ?: "Unknown")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        adCallback.onClosed()
                    }
                }
            }
            // setImmersiveMode is called only when immersive is true; otherwise the ad keeps its
            // own setting.
            if (immersive) {
                ad.setImmersiveMode(immersive)
            }
            ad.show(activity)
        }
    }

    /**
     * The settings string is used directly as the app open ad unit ID.
     */
    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return AppOpenAdWrapper(settings, manager)
    }

    /**
     * Turns full-screen SDK events into MediationAgent calls for interstitial and rewarded agents;
     * a null error is reported as Internal, with 0 as the second argument.
     */
    private class FullScreenListener(private val agent: MediationAgent) : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            agent.onAdShown()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError?) {
            agent.showFailed(error?.toString() ?: "Internal", 0L)
        }

        override fun onAdDismissedFullScreenContent() {
            agent.onAdClosed()
        }

        /**
         * Impressions are received but not forwarded.
         */
        override fun onAdImpression() {
        }
    }

    /**
     * Banner event listener; the SDK's onAdOpened is reported as onAdShown.
     */
    private class AdListenerAdapter(private val agent: MediationAgent) : AdListener() {
        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError?) {
            agent.onAdFailedToLoad(error?.message)
        }

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }
    }
}
