/*
 * Connects Unity Ads to the mediation framework. initMain rejects a missing game ID or an
 * unsupported device, and reports success at once if the SDK is already running. Otherwise it
 * hands the adapter to CASHandler.main, so run() does the start-up. run() calls
 * UnityAds.initialize with the adapter as listener, and the result comes back through
 * onInitializationComplete or onInitializationFailed. Interstitial and rewarded ads share
 * UnityFullscreenAgent, while UnityBannerAgent keeps one reusable BannerView per agent.
 */
package com.cleversolutions.adapters.unity

import android.app.Application
import android.graphics.Point
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties

class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener, Runnable {

    override fun getVersionAndVerify(): String {
        return SdkProperties.getVersionName()
    }

    override val requiredVersion: String
        get() = "3.7.2"

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // Keeps a game ID that is already set. Otherwise it reads "GameID" and falls back to a
        // built-in default.
        if (appID.isEmpty()) appID = info.getString("GameID", "1384702", "")
    }

    override fun initMain() {
        when {
            // The checks run in order, so a missing game ID fails before support is tested. An SDK
            // that is already initialized reports success without starting again.
            appID.isEmpty() -> onInitialized(false, "Game ID Not Found")
            !UnityAds.isSupported() -> onInitialized(false, "Not supported for API")
            UnityAds.isInitialized() -> onInitialized(true, "")
            else -> {
                onDebugModeChanged(settings.debugMode)
                CASHandler.main(this)
            }
        }
    }

    override fun run() {
        // Declared outside the first try so that the consent block below can reuse the same
        // Application.
        var app: Application? = null
        try {
            app = contextService.application
            // A failure to write mediation metadata only produces a warning, so initialization
            // still goes ahead.
            try {
                val mediationMetaData = MediationMetaData(app)
                mediationMetaData.setName("CAS")
                mediationMetaData.setVersion(CAS.getSDKVersion())
                mediationMetaData.commit()
            } catch (e: Throwable) {
                warning(e.toString())
            }
            // isDemoAdMode is passed as the test-mode flag, and completion arrives later through
            // this adapter's listener methods.
            UnityAds.initialize(app, appID, isDemoAdMode, true, this)
        } catch (e: Throwable) {
            // Any exception before or during initialize reports failure and returns, so no consent
            // metadata is written.
            onInitialized(false, e.toString())
            return
        }
        // Consent is committed only after initialize has been called. Errors here only produce a
        // warning, and if the warning itself throws, initialization is reported as failed.
        try {
            val meta = MetaData(app)
            // GDPR
            var consentStatus = getMetaData("U_gdpr")
            if (consentStatus != null)
                // A "U_gdpr" value overrides settings, and only "1" gives consent. A userConsent
                // of 0 leaves the key unset.
                meta["gdpr.consent"] = consentStatus == "1"
            else if (settings.userConsent != 0)
                meta["gdpr.consent"] = settings.userConsent == 1
            // CCPA
            consentStatus = getMetaData("U_ccpa")
            if (consentStatus != null)
                // Only a "U_ccpa" value of "0" sets privacy.consent to true, as does a ccpaStatus
                // of 2 (opt in).
                meta["privacy.consent"] = consentStatus == "0"
            else if (settings.ccpaStatus != 0)
                meta["privacy.consent"] = settings.ccpaStatus == 2
            meta.commit()
        } catch (e0: Throwable) {
            try {
                warning(e0.toString())
            } catch (e: Throwable) {
                onInitialized(false, e.toString())
            }
        }
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String?) {
        onInitialized(false, message ?: "Unknown")
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        UnityAds.setDebugMode(enabled)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent? {
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }

    private class UnityFullscreenAgent(private val placementId: String) : MediationAgent(),
            IUnityAdsLoadListener, IUnityAdsShowListener {

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            // Loading is deferred to onRequestMainThread rather than done here.
            requestMainThread()
        }

        override fun onRequestMainThread() {
            UnityAds.load(placementId, this)
        }

        override fun showAd() {
            val activity = findActivity()
            // Throws instead of showing on an activity that is closing, which leaves the caller to
            // handle the exception.
            if (activity.isFinishing)
                throw Exception("Target activity is finishing")
            UnityAds.show(activity, placementId, this)
        }

        override fun onUnityAdsAdLoaded(placementId: String?) {
            onAdLoaded()
        }

        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            // NO_FILL is reported with fixed text. Any other error passes along the SDK message,
            // which may be null.
            if (error == UnityAds.UnityAdsLoadError.NO_FILL)
                onAdFailedToLoad("No Fill")
            else
                onAdFailedToLoad(message)
        }

        override fun onUnityAdsShowClick(placementId: String?) {
            onAdClicked()
        }

        override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
            // Only a COMPLETED state counts as completion, so a skipped ad gives no completion,
            // but every state closes the ad.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
                onAdCompleted()
            onAdClosed()
        }

        override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
            showFailed(message ?: "Internal", 0L)
        }

        override fun onUnityAdsShowStart(placementId: String?) {
            onAdShown()
        }
    }

    private class UnityBannerAgent(private val placement: String) : MediationBannerAgent(), BannerView.IListener {

        /**
         * Created on the first load and reused for later loads. It is cleared after a load failure
         * or disposal, so the next request builds a new view.
         */
        private var view: BannerView? = null

        override fun requestAd() {
            // && binds tighter than ||. A size already loaded with a valid index skips the lookup.
            // Otherwise findClosestSize must return a non-negative index for 320x50 or 728x90. If
            // both checks fail, nothing is requested and no callback follows.
            if (loadedSize == size && loadedSizeIndex >= 0
                    || findClosestSize(Point(320, 50), Point(728, 90)) >= 0) {
                // An ad that is already ready is reported as loaded again without a new SDK
                // request.
                if (isAdReady) {
                    onAdLoaded()
                } else {
                    requestMainThread()
                    super.requestAd()
                }
            }
        }

        override fun onRequestMainThread() {
            var bannerView = view
            if (bannerView == null) {
                // The banner takes its size from loadedSize only when the view is first created.
                bannerView = BannerView(findActivity(), placement, UnityBannerSize(loadedSize.width, loadedSize.height))
                view = bannerView
            }
            bannerView.setListener(this)
            bannerView.load()
        }

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun getView(): BannerView? {
            return view
        }

        override fun onBannerLoaded(bannerView: BannerView) {
            onAdLoaded()
        }

        override fun onBannerFailedToLoad(bannerView: BannerView, errorInfo: BannerErrorInfo?) {
            destroyMainThread(view)
            view = null
            if (errorInfo == null) {
                onAdFailedToLoad("Unknown error")
            } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                // Other errors combine the error code name and the message, as in NAME: message,
                // and also pass 120f.
                onAdFailedToLoad(errorInfo.errorCode.name + ": " + errorInfo.errorMessage, 120f)
            }
        }

        override fun onBannerLeftApplication(bannerView: BannerView) {}

        override fun onBannerClick(bannerView: BannerView) {
            onAdClicked()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(element: Any) {
            super.onDestroyMainThread(element)
            // Only BannerView elements are destroyed here. Other elements get just the base
            // handling.
            if (element is BannerView) {
                element.destroy()
            }
        }
    }

}
