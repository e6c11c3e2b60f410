/*
 * Connects the IronSource SDK to the CAS mediation framework. The adapter reads the app key,
 * applies privacy flags and an audience segment, then starts IronSource in demand-only mode for
 * interstitial and rewarded units; the banner uses a separate regular init. Interstitial and
 * rewarded agents are stored by unit id, and every demand-only callback arrives at the adapter,
 * which routes it by that id to the matching agent. Load errors from all three ad types go through
 * one shared error-code mapping. The adapter also forwards activity pause and resume to IronSource
 * and relays SDK logs while debug mode is on.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.ContextProvider
import com.ironsource.mediationsdk.utils.IronSourceUtils

/**
 * The adapter is the single listener for demand-only interstitial and rewarded events, activity
 * lifecycle events and SDK logs. It also serves as the Runnable that completes initialization.
 */
class IronSourceAdapter : MediationAdapter("IronSource"), ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks, LogListener, Runnable {

    /**
     * Keyed by IronSource unit id. A callback whose id has no entry is silently dropped, and a
     * second agent with the same id replaces the first.
     */
    private val interstitialAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()
    /**
     * Only one banner agent may exist, because initBanner throws while this is set.
     */
    private var bannerAgent: BannerAgent? = null

    override val requiredVersion: String = "7.1.6.1"

    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()

    /**
     * Listeners and privacy flags are applied here, before run() calls initISDemandOnly. With an
     * empty appID, initialization fails at once and nothing is registered.
     */
    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "Empty App ID")
            return
        }
        contextService.activity.application.registerActivityLifecycleCallbacks(this)

        onDebugModeChanged(settings.debugMode)

        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)

        // A manifest value overrides settings: "0" means do_not_sell false and any other value
        // means true. Without it, ccpaStatus 2 gives false, any other non-zero value gives true,
        // and 0 leaves the flag unset.
        val ccpa = getMetaData("IS_ccpa")
        if (ccpa != null) {
            IronSource.setMetaData("do_not_sell", if (ccpa == "0") "false" else "true")
        } else if (settings.ccpaStatus != 0) {
            IronSource.setMetaData("do_not_sell", if (settings.ccpaStatus == 2) "false" else "true")
        }
        // A taggedAudience of 1 marks the app as child directed, any other non-zero value marks it
        // as not, and 0 sends nothing.
        if (settings.taggedAudience != 0) {
            IronSource.setMetaData("is_child_directed", if (settings.taggedAudience == 1) "true" else "false")
        }
        // A manifest value of "1" grants consent and any other string denies it. Otherwise
        // userConsent 1 grants, any other non-zero value denies, and 0 leaves consent unset.
        val gdpr = getMetaData("IS_gdpr")
        if (gdpr != null) {
            IronSource.setConsent(gdpr == "1")
        } else if (settings.userConsent != 0) {
            IronSource.setConsent(settings.userConsent == 1)
        }

        // Hands this adapter, as a Runnable, to CASHandler.main, which leads to run() below.
        CASHandler.main(this)
    }

    /**
     * The appID is taken from the mediation info only when it has not already been set.
     */
    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        if (appID.isEmpty()) {
            appID = info.getString("appId", "YOUR_IRONSOURCE_APP_KEY", "")
        }
    }

    /**
     * The segment is sent only if age or gender was given. For example, age 25 with gender 0 sends
     * a segment with age alone. Any failure here only logs a warning, so initialization still
     * proceeds.
     */
    override fun run() {
        try {
            val targeting = CAS.targetingOptions
            val segment = IronSourceSegment()
            var changed = false
            if (targeting.age != 0) {
                segment.setAge(targeting.age)
                changed = true
            }
            when (targeting.gender) {
                1 -> {
                    segment.setGender("male")
                    changed = true
                }
                2 -> {
                    segment.setGender("female")
                    changed = true
                }
            }
            if (changed) {
                IronSource.setSegment(segment)
            }
        } catch (ex: Throwable) {
            warning("Set Segment failed: $ex")
        }
        // The SDK init runs inside CASHandler.self. An exception in it reports a failed
        // initialization, using its message or a fallback text.
        CASHandler.self {
            try {
                // Gives IronSource's ContextProvider the current activity, when there is one,
                // before init.
                contextService.activityOrNull?.let { activity ->
                    ContextProvider.getInstance().updateActivity(activity)
                }

                val context = contextService.application
                IronSource.initISDemandOnly(
                    context, appID,
                    IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO
                )

                // Success is not reported directly here; onInitializeDelayed is called instead.
                onInitializeDelayed()
            } catch (ex: Throwable) {
                onInitialized(false, ex.localizedMessage ?: "Exception on init")
            }
        }
    }

    /**
     * The agent is returned at once, but its map entry is added through CASHandler.main, so
     * callbacks are routed to it only after that posted block runs.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val agent = InterstitialAgent(info.getString("inter_Id", "0", null))
        CASHandler.main {
            interstitialAgents[agent.id] = agent
        }
        return agent
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = RewardedAgent(info.getString("reward_Id", "0", null))
        CASHandler.main {
            rewardedAgents[agent.id] = agent
        }
        return agent
    }

    /**
     * Unlike the other formats, the banner calls IronSource.init with the current activity and the
     * BANNER ad unit.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        if (bannerAgent != null) {
            throw Exception("Already exist")
        }

        val unitId = info.getString("banner_Placement", "", "")
        IronSource.init(contextService.activity, appID, IronSource.AD_UNIT.BANNER)

        return BannerAgent(unitId).also {
            bannerAgent = it
        }
    }

    /**
     * Activities whose class name starts with IronSource's own package prefix are skipped. Any
     * exception is logged rather than rethrown. onActivityResumed below follows the same rule.
     */
    override fun onActivityPaused(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onPause(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched IronSource", e)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk."))
                IronSource.onResume(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched IronSource", e)
        }
    }

    /**
     * The log listener is attached only when debug is enabled; this method never detaches it.
     */
    override fun onDebugModeChanged(enabled: Boolean) {
        IronSource.setAdaptersDebug(enabled)
        if (enabled) {
            IronSource.setLogListener(this)
        }
    }

    /**
     * Null messages are dropped, and the tag and level are ignored.
     */
    override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int) {
        message?.let { log(it) }
    }

    override fun onInterstitialAdReady(adId: String) {
        interstitialAgents[adId]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(adId: String, error: IronSourceError?) {
        handleLoadFailure(interstitialAgents[adId], error)
    }

    override fun onInterstitialAdOpened(adId: String) {
        interstitialAgents[adId]?.onAdShown()
    }

    override fun onInterstitialAdClosed(adId: String) {
        interstitialAgents[adId]?.onAdClosed()
    }

    /**
     * A show failure passes the SDK message, or "Internal" when the error is null, together with
     * 0L.
     */
    override fun onInterstitialAdShowFailed(adId: String, error: IronSourceError?) {
        interstitialAgents[adId]?.showFailed(error?.errorMessage ?: "Internal", 0L)
    }

    override fun onInterstitialAdClicked(adId: String) {
        interstitialAgents[adId]?.onAdClicked()
    }

    override fun onRewardedVideoAdLoadSuccess(adId: String) {
        rewardedAgents[adId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdLoadFailed(adId: String, error: IronSourceError?) {
        handleLoadFailure(rewardedAgents[adId], error)
    }

    override fun onRewardedVideoAdOpened(adId: String) {
        rewardedAgents[adId]?.onAdShown()
    }

    /**
     * The reward callback is reported to the agent as completion.
     */
    override fun onRewardedVideoAdRewarded(adId: String) {
        rewardedAgents[adId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdClosed(adId: String) {
        rewardedAgents[adId]?.onAdClosed()
    }

    override fun onRewardedVideoAdShowFailed(adId: String, error: IronSourceError?) {
        rewardedAgents[adId]?.showFailed(error?.errorMessage ?: "Internal", 0L)
    }

    override fun onRewardedVideoAdClicked(adId: String) {
        rewardedAgents[adId]?.onAdClicked()
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    /**
     * Maps IronSource error codes to CAS failure reasons, and a null agent is ignored. For
     * example, code 527 reports the SDK message with 120f, code 600 reports it with 10f, and a
     * null error falls to the else branch with a null message.
     */
    private fun handleLoadFailure(agent: MediationAgent?, error: IronSourceError?) {
        if (agent == null) return
        when (error?.errorCode) {
            1004 -> {
                agent.onAdFailedToLoad("Empty Waterfall")
            }
            509, 510, 606, 610 -> {
                agent.onAdFailedToLoad("No Fill")
            }
            527, 506 -> {
                agent.onAdFailedToLoad(error?.errorMessage, 120f)
            }
            520 -> {
                agent.onAdFailedToLoad("No Internet")
            }
            600 -> {
                agent.onAdFailedToLoad(error?.errorMessage, 10f)
            }
            else -> {
                agent.onAdFailedToLoad(error?.errorMessage)
            }
        }
    }

    /**
     * Wraps one IronSource banner layout. It creates a new layout for every request and destroys
     * the old one first.
     */
    private inner class BannerAgent(private val unitId: String) : MediationBannerAgent(false), BannerListener {

        private var layout: IronSourceBannerLayout? = null
        override fun getView(): IronSourceBannerLayout? = layout

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        /**
         * If an ad is already ready, the load is reported again without creating a new layout.
         * Only the three mapped sizes are supported; any other size reports a wrong size and loads
         * nothing.
         */
        override fun requestAd() {
            if (isAdReady) {
                onAdLoaded()
                return
            }

            val bannerSize = when (size) {
                AdSize.BANNER -> ISBannerSize.BANNER
                AdSize.LEADERBOARD -> ISBannerSize.LARGE
                AdSize.MEDIUM_RECTANGLE -> ISBannerSize.RECTANGLE
                else -> return onAdWrongSize()
            }
            // Destroys the previous layout before creating a replacement; a failure here is only
            // logged.
            if (view != null) {
                try {
                    IronSource.destroyBanner(view)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched IronSource banner destroy previous", e)
                }
            }
            // loadedSize is recorded before the load starts. The listener is attached, and the
            // layout stored, before loadBanner is called.
            loadedSize = size
            val view = IronSource.createBanner(findActivity(), bannerSize)
            view.bannerListener = this
            detachView()
            this.layout = view
            IronSource.loadBanner(view, unitId)
            super.requestAd()
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        /**
         * The failed layout is destroyed before the failure is mapped and reported.
         */
        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            destroyView()
            handleLoadFailure(this, error)
        }

        /**
         * Refresh is paused while the banner's full-screen content is open, and resumed when it is
         * dismissed.
         */
        override fun onBannerAdScreenPresented() {
            isRefreshTimerPause = true
        }

        override fun onBannerAdScreenDismissed() {
            isRefreshTimerPause = false
        }

        override fun onBannerAdLeftApplication() {}

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyView()
        }

        /**
         * layout is cleared before destroyBanner is called, so getView returns null even if the
         * destroy call throws.
         */
        private fun destroyView() {
            view?.let {
                layout = null
                try {
                    IronSource.destroyBanner(it)
                } catch (e: Throwable) {
                    warning(e.toString())
                }
            }
        }
    }

    /**
     * Loads and shows one demand-only interstitial unit. Its events come back through the
     * adapter's listener methods, matched by id.
     */
    private class InterstitialAgent(private val unitId: String) : MediationAgent() {

        val id get() = unitId

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        /**
         * Ready only when the base state, the network check and IronSource's own readiness for
         * this unit all agree.
         */
        override fun isAdReady(): Boolean {
            return super.isAdReady()
                    && CASHandler.isNetworkConnected()
                    && IronSource.isISDemandOnlyInterstitialReady(unitId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyInterstitial(findActivity(), unitId)
        }

        /**
         * Gives ContextProvider the agent's context before showing, when that context is an
         * Activity.
         */
        override fun showAd() {
            (context as? Activity)?.let { ContextProvider.getInstance().updateActivity(it) }
            IronSource.showISDemandOnlyInterstitial(unitId)
        }
    }

    /**
     * Mirrors InterstitialAgent, using the demand-only rewarded video calls. Reward events reach
     * it as onAdCompleted.
     */
    private class RewardedAgent(private val unitId: String) : MediationAgent() {

        val id get() = unitId

        override fun getVersionInfo(): String = IronSourceUtils.getSDKVersion()

        override fun isAdReady(): Boolean {
            return super.isAdReady()
                    && CASHandler.isNetworkConnected()
                    && IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyRewardedVideo(findActivity(), unitId)
        }

        override fun showAd() {
            (context as? Activity)?.let { ContextProvider.getInstance().updateActivity(it) }
            IronSource.showISDemandOnlyRewardedVideo(unitId)
        }
    }
}
