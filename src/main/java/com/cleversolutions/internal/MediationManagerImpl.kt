/*
 * Coordinates one ad mediation instance: it owns a banner sub-manager and two fullscreen ones, for
 * interstitial and rewarded ads, and routes public API calls to them. Most public calls do not act
 * directly. They wrap an action number and arguments in a ManagerTask and hand it to CASHandler,
 * and the task's run method does the work, so effects happen in the order the tasks run.
 * Construction attaches the manager to LifecycleHandler and queues the init task. That task takes
 * settings from demo data, from a cached copy, or from a remote link guarded by a ten-second
 * timeout. Applying settings sets intervals, adapters and providers, applies the enabled bitmask
 * and notifies the init listener once.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * enabledFlags is a bitmask read by updateManagerFlags: bit 0 enables banner, bit 1 interstitial
 * and bit 2 rewarded. The setEnabled task rewrites it later.
 */
internal class MediationManagerImpl(
    managerID: String,
    settingsData: AdsSettingsData,
    private var enabledFlags: Int,
    override val settings: ManagerSettings,
    private var initListener: OnInitializationListener?
) : MediationManager {

    override val managerID = managerID
    private val bannerManager = BannerMediation(this)
    private val interstitialManager = FullscreenMediation(AdType.Interstitial, this)
    private val rewardedManager = FullscreenMediation(AdType.Rewarded, this)

    override var bannerSize: AdSize
        get() = bannerManager.getSize()
        set(value) {
            // The getter reads the banner manager directly, but the setter only queues task 8, so
            // a read right after a write can still return the old size until that task runs.
            CASHandler.main(ManagerTask(8, value))
        }

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    override val onStatusChanged = CASEvent<AdStatusListener>()

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // An empty destination URL is rejected with an error log and the previous content
            // stays in place; null is accepted and clears the content.
            if (value != null && value.destinationURL.isEmpty())
                Log.e("CAS", "Last Page Ad should always have a non-empty destination URL." +
                        " Please fill ad fields and try again to apply the content.")
            else
                field = value
        }

    /**
     * Comparing with true makes any result other than true count as not demo mode.
     */
    override val isDemoAdMode: Boolean
        get() = DebugSettings.getTestMode() == true

    override val isFullscreenAdVisible: Boolean
        get() = interstitialManager.isShowing() || rewardedManager.isShowing()

    private var settingsData = settingsData
    private var timeoutJob: CASJob? = null
    /**
     * Exposed through getPausedFlag, set by the pause and resume tasks, and checked by
     * loadSettingsFromUrl before any network request.
     */
    private val pausedFlag = AtomicBoolean(false) // True while the manager is paused

    init {
        // Attaching to LifecycleHandler comes first, so automatic pause handling is active before
        // the init task (action 0) is queued.
        setManualPauseControl(false)
        CASHandler.self(ManagerTask(0))
    }

    override fun getLastActiveMediation(type: AdType): String? {
        // The key appends the type name, so for Interstitial it reads
        // "lastadsinfoshowmediationInterstitial".
        return AgentFactory.readPreference("lastadsinfoshowmediation" + type.name)
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        return getManagerForType(type)?.getProviderList() ?: emptyList()
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        return getManagerForType(type)?.getAgentList() ?: emptyList()
    }

    override fun hideBanner() {
        CASHandler.main(ManagerTask(9))
    }

    override fun isAdReady(type: AdType): Boolean {
        // A type without a sub-manager gives null, which the comparison turns into false.
        return getManagerForType(type)?.isAdReady() == true
    }

    override fun isEnabled(type: AdType): Boolean {
        return getManagerForType(type)?.isEnabled() == true
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        // The match is against the callback currently held by that type's events; an unknown type
        // compares null with a non-null callback and gives false.
        return getManagerForType(type)?.events?.getCallback() == callback
    }

    override fun loadInterstitial() {
        CASHandler.self(ManagerTask(2))
    }

    override fun loadRewardedAd() {
        CASHandler.self(ManagerTask(3))
    }

    override fun loadRewardedVideo() {
        loadRewardedAd()
    }

    override fun onPause() {
        CASHandler.self(ManagerTask(12))
    }

    override fun onResume() {
        CASHandler.self(ManagerTask(13))
    }

    override fun setEnabled(type: AdType, enabled: Boolean) {
        CASHandler.self(ManagerTask(7, type, enabled))
    }

    override fun setManualPauseControl(enabled: Boolean) {
        if (enabled) {
            // Manual control detaches from LifecycleHandler, so onPause and onResume must then be
            // called by the app.
            LifecycleHandler.detachManager(this)
        } else {
            LifecycleHandler.attachManager(this)
        }
    }

    @Deprecated("")
    override fun show(type: AdType, callback: AdCallback?) {
        // This queues a task that only sets the callback on the type's manager; an unknown type
        // reports an error to the callback instead.
        CASHandler.self(ManagerTask(6, type, callback))
    }

    @Deprecated("")
    override fun show(type: AdType) {
        show(type, null)
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.self(ManagerTask(4, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.self(ManagerTask(5, activity, callback))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.self(ManagerTask(18))
    }

    override fun disableAppReturnAds() {
        CASHandler.self(ManagerTask(17))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.self(ManagerTask(16, callback))
    }

    private fun loadSettings() {
        DebugSettings.clearRequested()

        // Every sub-manager first gets empty provider lists, so nothing from earlier settings
        // stays active while new settings are being chosen.
        bannerManager.initProviders(IntArray(0), arrayOf())
        interstitialManager.initProviders(IntArray(0), arrayOf())
        rewardedManager.initProviders(IntArray(0), arrayOf())

        // Demo mode wins over cached and remote settings and fills a fixed last-page ad before
        // applying whatever settingsData holds.
        if (isDemoAdMode) {
            if (DebugSettings.isDebugMode())
                Log.d("CAS", "Apply DEMO ad data for test")
            lastPageAdContent = LastPageAdContent(
                "Demo Mediation",
                "Nice job! You're displaying test ad from CAS.",
                "https://demo-mediation.example",
                "https://demo-mediation.example/ad-image.png",
                "https://demo-mediation.example/logo.png"
            )
            applySettings()
        } else if (settingsData.actual) {
            if (DebugSettings.isDebugMode())
                Log.d("CAS", "AdsRemoteSettings loaded from cache")
            applySettings()
        } else {
            // With no link, the current settingsData is applied as is; with a link, the enabled
            // flags are applied first, so placements react before the remote data arrives.
            val settingsLink = AgentFactory.loadSettingsLink(managerID, enabledFlags)
            if (settingsLink != null) {
                updateManagerFlags()
                scheduleTimeout()
                CASHandler.postIO(ManagerTask(1, settingsLink))
            } else applySettings()
        }
    }

    /**
     * Types other than the three mapped here give null, which callers turn into empty lists or
     * false.
     */
    fun getManagerForType(type: AdType): MediationManager2? = when (type) {
        AdType.Banner -> bannerManager
        AdType.Interstitial -> interstitialManager
        AdType.Rewarded -> rewardedManager
        else -> null
    }

    /**
     * Each bit is tested alone; for example 0b101 enables banner and rewarded and disables
     * interstitial.
     */
    private fun updateManagerFlags() {
        if (enabledFlags and 0b1 == 0b1) bannerManager.enable()
        else bannerManager.disable()

        if (enabledFlags and 0b10 == 0b10) interstitialManager.enable()
        else interstitialManager.disable()

        if (enabledFlags and 0b100 == 0b100) rewardedManager.enable()
        else rewardedManager.disable()
    }

    fun getSettingsData(): AdsSettingsData {
        return settingsData
    }

    fun getPausedFlag(): AtomicBoolean {
        return pausedFlag
    }

    fun resetManagers() {
        CASHandler.self(ManagerTask(11))
    }

    fun updateSettings(data: AdsSettingsData?) {
        queueSettingsUpdate(data)
    }

    private fun applySettings() {
        AgentFactory.updatePrivacy(settingsData.privacy)
        // Only values above 4 are applied, so 5 changes the interval while 4 or less keeps the
        // current one.
        if (settingsData.banner_refresh > 4) {
            settings.setBannerInterval(settingsData.banner_refresh)
            if (DebugSettings.isDebugMode())
                Log.d("CAS", "The interval display Banner between load next Ad changed to ${settingsData.banner_refresh} seconds by Remote Settings")
        }
        // A delay of 0 is applied, and only negative values leave the interval unchanged.
        if (settingsData.inter_delay > -1) {
            settings.interstitialInterval = settingsData.inter_delay
            if (DebugSettings.isDebugMode())
                Log.d("CAS", "The interval between impressions Interstitial Ad changed to ${settingsData.inter_delay} seconds by Remote Settings")
        }

        if (DebugSettings.isDebugMode())
            Log.d("CAS", "Create mediation with layers: ${settingsData.providers.size} Privacy policy: ${settingsData.privacy}")
        for (info in settingsData.providers) {
            // Null provider entries are skipped with a warning, while the full array, nulls
            // included, still goes to initProviders below.
            if (info != null) DebugSettings.prepareAdapter(info, settingsData)
            else Log.w("CAS", "Create are empty info")
        }
        // Every adapter is prepared before early adapters start and before any sub-manager gets
        // its provider order.
        DebugSettings.initEarlyAdapters()
        bannerManager.initProviders(settingsData.banner, settingsData.providers)
        interstitialManager.initProviders(settingsData.interstitial, settingsData.providers)
        rewardedManager.initProviders(settingsData.rewarded, settingsData.providers)

        if (isDemoAdMode) {
            Log.e("CAS", "Initialization complete in TEST AD MODE by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledFlags.toString(2)}" +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                    "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        } else {
            Log.d("CAS", "Initialization complete with id: $managerID by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledFlags.toString(2)}")
            // The warning covers only versions 1 through 2399, so a version of 0 logs nothing.
            if (settingsData.sdkVersion in 1..2399)
                Log.w("CAS", "Your CAS SDK is out of date and you are missing out on a lot of revenue opportunities!" +
                        "\nYou can find our latest SDK on GitHub:" +
                        "\nhttps://demo-mediation.example/android-sdk/releases")

            val context = LifecycleHandler.contextOrNull
            if (context != null) {
                Log.d("CAS", AgentFactory.getAllUnuseAPIInfoText(context))
            }
        }

        // Flags are applied after providers exist, so enabling a placement works on the new
        // provider lists.
        updateManagerFlags()
        // The listener is cleared before it is posted, so later calls to applySettings, such as
        // timeout followed by real data, never notify it again; it is always told of success with
        // no error.
        initListener?.let {
            initListener = null
            CASHandler.main(ManagerTask(15, it))
        }
    }

    private fun scheduleTimeout() {
        // While offline this job re-posts itself every 10000 ms; once online it queues an update
        // with null data, which applies whatever settingsData already holds.
        timeoutJob = CASHandler.post(10000) {
            if (CASHandler.isNetworkConnected()) {
                queueSettingsUpdate(null)
            } else {
                scheduleTimeout()
            }
        }
    }

    fun setBannerLogic(context: Context, callback: InternalBannerLogic) {
        bannerManager.attach(context, callback)
    }

    fun setBannerCallback(callback: AdCallback) {
        // Queued as task 10, so the callback is set on the banner manager only when that task
        // runs.
        CASHandler.main(ManagerTask(10, callback))
    }

    fun dispatchStatus(status: AdStatusHandler) {
        // The next node is read before the listener is called, so the walk does not depend on the
        // node after the call, and a throwing listener is logged without stopping the others.
        var node = onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(status)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    fun reportRevenue(callback: AdCallback?, valueMicros: Double) {
        interstitialManager.reportRevenue(callback, valueMicros)
    }

    fun loadSettingsFromUrl(url: URL) {
        // While paused or offline no request is made; a DelayedUrlTask holding a weak reference to
        // this manager and the url is posted for 4000 ms later.
        if (pausedFlag.get() || !CASHandler.isNetworkConnected()) {
            if (DebugSettings.isDebugMode())
                Log.d("CAS", "Initialization delayed due to lack of internet and resume manager.")
            CASHandler.postIO(4000L, DelayedUrlTask(WeakReference(this), url))
            return
        }
        AgentFactory.loadSettingsFromUrl(this, url)
    }

    private fun queueSettingsUpdate(data: AdsSettingsData?) {
        CASHandler.self(ManagerTask(14, data))
    }

    private inner class ManagerTask(
        private val actionId: Int,
        private val payload: Any? = null,
        private val extra: Any? = null
    ) : Runnable {
        override fun run() {
            // Action numbers match the queuing sites above; payload and extra are cast to the
            // types each action expects.
            when (actionId) {
                0 -> { // INIT
                    CASHandler.startNetworkMonitor(LifecycleHandler.context)
                    loadSettings()
                }
                1 -> loadSettingsFromUrl(payload as URL)
                2 -> interstitialManager.startManualLoad()
                3 -> rewardedManager.startManualLoad()
                4 -> interstitialManager.show(payload as Activity, extra as? AdCallback)
                5 -> rewardedManager.show(payload as Activity, extra as? AdCallback)
                6 -> {
                    val type = payload as AdType
                    val callback = extra as? AdCallback
                    val manager = getManagerForType(type)
                    if (manager != null) manager.setAdCallback(callback)
                    else {
                        AgentEventDispatcher.error(
                            callback,
                            "$type manager are not initialized"
                        )
                    }
                }
                7 -> {
                    val type = payload as AdType
                    val enabled = extra as Boolean
                    val typeFlag = type.toFlag()
                    enabledFlags =
                        if (enabled) enabledFlags or typeFlag else typeFlag xor (enabledFlags or typeFlag)
                    getManagerForType(type)?.let {
                        if (!enabled) {
                            it.disable()
                        } else {
                            it.enable()
                        }
                    }
                }
                8 -> bannerManager.setSize(payload as AdSize)
                9 -> bannerManager.hide()
                10 -> bannerManager.setCallback(payload as AdCallback)
                11 -> bannerManager.reset()
                12 -> {
                    if (DebugSettings.isDebugMode())
                        Log.d("CAS", "Mediation manager paused")
                    pausedFlag.set(true)
                    // Pausing cancels the repeat work of all three sub-managers; resume calls
                    // requestUpdate on each to start them again.
                    bannerManager.cancelRepeat()
                    interstitialManager.cancelRepeat()
                    rewardedManager.cancelRepeat()
                }
                13 -> {
                    if (DebugSettings.isDebugMode())
                        Log.d("CAS", "Mediation manager resumed")
                    pausedFlag.set(false)
                    bannerManager.requestUpdate()
                    interstitialManager.requestUpdate()
                    rewardedManager.requestUpdate()
                }
                14 -> {
                    // Cancelling the timeout stops it from queuing a second update with null after
                    // real data has already arrived.
                    val job = timeoutJob
                    if (job != null) {
                        job.cancel()
                        timeoutJob = null
                    }
                    // A null payload, as sent by the timeout, keeps the existing settingsData and
                    // applies it anyway.
                    val data = payload as? AdsSettingsData
                    if (data != null) {
                        settingsData = data
                    }
                    applySettings()
                }
                15 -> (payload as OnInitializationListener).onInitialization(true, null)
                // Return-ad handling is passed to ManagerRegistry with this manager as the target.
                16 -> ManagerRegistry.loadAppReturnAd(this@MediationManagerImpl, payload as AdCallback)
                17 -> ManagerRegistry.disableLoadReturnAds(this@MediationManagerImpl)
                18 -> ManagerRegistry.skipNextReturnAdsOnce()
            }
        }

    }
}
