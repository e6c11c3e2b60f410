/*
 * Subclasses start their network's SDK in initMain() and report back with onInitialized(),
 * directly or through onInitializeDelayed(). initialize() moves state from 4 to 1 before calling
 * initMain(). Listeners added with subscribeOnInit() hear the result once, posted through
 * CASHandler.self. One network can hold back another's start: lockInitializeNetwork() adds that
 * net to a set shared by all adapters, and any of its adapters that tries to start is parked until
 * unlockInitializeNetwork() restarts it.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DebugSettings
import com.cleversolutions.internal.LifecycleHandler
import com.cleversolutions.internal.ManagerSettings
import org.json.JSONObject

/**
 * One ad network: starts its SDK once and creates its agents.
 *
 * state: 4 not started, 1 initializing, 0 ready, 5 failed.
 */
abstract class MediationAdapter(val net: String) {

    /**
     * Volatile so that threads reading it without a lock see writes made by onInitialized or under
     * the lock.
     */
    @Volatile
    var state = 4
        private set
    /**
     * Holds the message of the last onInitialized call; onInitializeDelayed leaves it empty.
     */
    var errorMessage = ""
        private set
    var appID = ""
    /**
     * Listeners waiting for the next result; cleared when notified, so each hears once.
     */
    private val initListeners = mutableListOf<MediationInitListener>()

    open val isEarlyInit: Boolean = false
    open val requiredVersion: String = ""

    val settings: ManagerSettings
        get() = CAS.settings
    val contextService: ContextService
        get() = LifecycleHandler
    val isDemoAdMode: Boolean
        get() = DebugSettings.getTestMode() == true

    abstract fun getVersionAndVerify(): String

    open fun prepareSettings(info: MediationInfo) {}

    abstract fun initMain()

    /**
     * Starts the SDK once. A network locked by another one waits for its unlock.
     */
    fun initialize() {
        // The check and the move to 1 share the lock with lockInitializeNetwork, so two callers
        // can't both start the SDK, and a lock taken at the same moment can't miss this adapter.
        synchronized(lockedNetworks) {
            if (state != 4) return
            state = 1
            // A parked adapter stays at 1 until the unlock sets it back to 4 and retries.
            if (net in lockedNetworks) {
                waitingAdapters += this
                return
            }
        }
        // initMain runs outside the lock; if it throws, the start fails with the exception's text
        // and state 5.
        try {
            initMain()
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    fun subscribeOnInit(listener: MediationInitListener) {
        synchronized(initListeners) {
            // Adding the same listener twice keeps one copy.
            if (listener !in initListeners) initListeners += listener
        }
    }

    /**
     * The state is set before notifying, so a listener sees 0 or 5. A listener added after this
     * call waits for a later result. Each listener runs in its own try, so one that throws doesn't
     * stop the rest.
     */
    fun onInitialized(success: Boolean, message: String) {
        errorMessage = message
        state = if (success) 0 else 5
        if (success) log("Initialized") else warning("Initialization failed: $message")
        val listeners = synchronized(initListeners) {
            initListeners.toList().also { initListeners.clear() }
        }
        CASHandler.self {
            for (listener in listeners) {
                try {
                    listener.onMediationInitialized(this)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched $net init listener", e)
                }
            }
        }
    }

    /**
     * Reports success after the delay through a CASHandler post, so initMain returns before any
     * listener runs.
     */
    fun onInitializeDelayed(delayMillis: Long = 0) {
        CASHandler.post(delayMillis) { onInitialized(true, "") }
    }

    fun lockInitializeNetwork(network: String) {
        synchronized(lockedNetworks) { lockedNetworks += network }
    }

    /**
     * Waiting adapters of the net are taken out in the same lock that removes it, then restarted
     * outside it. Setting 4 lets initialize pass its check: a parked adapter goes 1, 4, 1 and then
     * runs initMain.
     */
    fun unlockInitializeNetwork(network: String) {
        val waiting = synchronized(lockedNetworks) {
            lockedNetworks -= network
            waitingAdapters.filter { it.net == network }.also { waitingAdapters.removeAll(it) }
        }
        for (adapter in waiting) {
            adapter.state = 4
            adapter.initialize()
        }
    }

    /**
     * The app manifest meta-data value for the key, or null.
     */
    fun getMetaData(key: String): String? = LifecycleHandler.getMetaData(key)

    /**
     * A static field's value read by reflection, or an empty string when the class is missing.
     */
    fun getConstValue(className: String, field: String): String = try {
        // get(null) reads a static field; a missing class or field, or a null value, gives an
        // empty string.
        Class.forName(className).getField(field).get(null)?.toString() ?: ""
    } catch (e: Throwable) {
        ""
    }

    /**
     * Debug lines print only in debug mode, while warnings always print.
     */
    fun log(message: String) {
        if (DebugSettings.isDebugMode()) Log.d("CAS", "[$net] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }

    /**
     * These agent factories return null unless a subclass overrides them.
     */
    open fun initBanner(info: MediationInfo): MediationBannerAgent? = null

    open fun initInterstitial(info: MediationInfo): MediationAgent? = null

    open fun initRewarded(info: MediationInfo): MediationAgent? = null

    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? = null

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    open fun onDebugModeChanged(enabled: Boolean) {}

    // Bidding hooks: no bidding flow calls them in this version.
    open fun buildBiddingRequest(settings: JSONObject, type: AdType, result: JSONObject) {}

    open fun initInterstitialBidding(agent: MediationAgent, data: JSONObject?): MediationBridge? = null

    open fun initRewardedBidding(agent: MediationAgent, data: JSONObject?): MediationBridge? = null

    /**
     * Shared by every adapter; both collections are guarded by the lockedNetworks monitor.
     */
    private companion object {
        val lockedNetworks = mutableSetOf<String>()
        val waitingAdapters = mutableListOf<MediationAdapter>()
    }
}
