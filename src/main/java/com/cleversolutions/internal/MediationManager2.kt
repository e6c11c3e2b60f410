/*
 * Runs an ad-mediation waterfall for one ad type, keeping the provider list (providers) and the
 * agents created for it in two index-aligned arrays. run() builds a WaterfallIterator over
 * providers at or above targetLevel; tryInitAgent initializes adapters and agents, and each ready
 * agent is passed to the subclass hook onWaterfallUpdated. Agents report back through the onAgent*
 * callbacks, which trigger another run(), lower targetLevel or fire the parent's onAdLoadEvent
 * listeners. Between passes, a 3-second repeating job polls agents that are still waiting, and an
 * 8-second retry covers passes skipped while a fullscreen ad is visible or the network is down.
 * updateCounter acts as a generation number, so a newer run() or cancelRepeat() aborts a pass that
 * is still in progress.
 */
package com.cleversolutions.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply onWaterfallUpdated, showAd, onAdStatusChanged and onAdEvent. Everything else
 * works on the shared providers and agents arrays, whose slot i always describes the same
 * waterfall position.
 */
internal abstract class MediationManager2(
    type: AdType,
    val parent: MediationManagerImpl
) : Runnable, MediationInitListener {

    val adType: AdType = type

    /**
     * Load state as this class uses it: 0 is initial, 1 means a manual load has begun, 2 means a
     * failure was reported to listeners, and 3 means a load success was reported. Checking for 2
     * or 3 before dispatching keeps each report from repeating.
     */
    @JvmField protected var loadStatus = 0
    /**
     * Generation number that wraps at 1000. run() and cancelRepeat() both bump it, and
     * buildWaterfall stops as soon as it no longer matches the value the pass began with.
     */
    private var updateCounter = 0
    /**
     * Only providers whose lvl is at least this value are visited. It starts at the highest lvl
     * seen by initProviders and is lowered while lower-level providers remain.
     */
    private var targetLevel = 0
    private var repeatJob: CASJob? = null
    private var retryJob: CASJob? = null

    @JvmField val settings = parent.settings

    /**
     * Index-aligned with agents. Reordering in updateWaterfallPosition and initProviders moves
     * both arrays together.
     */
    @JvmField var providers: Array<MediationInfoData> = arrayOf()

    /**
     * A null slot means no agent has been created for that provider yet, and tryInitAgent fills it
     * on a later pass.
     */
    @JvmField var agents: Array<MediationAgent?> = emptyArray()

    val agentsByNetwork = mutableMapOf<String, MediationAgent>()

    /**
     * Waterfall index of the agent currently in use, or -1. Reordering rewrites it so it keeps
     * pointing at the same agent.
     */
    @JvmField val activePosition = AtomicInteger(-1)

    // handle user's events
    @JvmField val events = AgentEventDispatcher()

    var contextRef = WeakReference<Context>(null)

    protected val enabledFlag = AtomicBoolean(false)
    private val maxRetries = 2
    /**
     * Stays at Int.MAX_VALUE until initProviders sees a configured provider, so canReduceLevel()
     * is false before that.
     */
    private var minLevel = Int.MAX_VALUE

    // Polls waiting agents while the manager is still alive
    private val repeatCheck: () -> Boolean = WeakReference(this).let { reference ->
        {
            // Holding only a weak reference keeps the repeating job from pinning the manager in
            // memory. The lambda reports false once the manager has been collected.
            val manager = reference.get()
            manager?.checkAgentsReady()
            manager != null
        }
    }

    /**
     * Posts this Runnable, so run() executes again after 8000 ms.
     */
    private fun scheduleRetry() = CASHandler.post(8000, this)

    fun isEnabled() = enabledFlag.get()

    protected abstract fun onWaterfallUpdated(waterfall: WaterfallIterator)

    /**
     * Looks for an agent with currStatus 0 whose ad is cached. An agent that throws is logged and
     * skipped rather than ending the search.
     */
    protected fun hasCachedAd(): Boolean {
        for (agent in agents) {
            if (agent != null) {
                try {
                    if (agent.currStatus == 0 && agent.isAdCached()) return true
                } catch (e: Throwable) {
                    logException(e, agent.index)
                }
            }
        }
        return false
    }

    fun getProviderList(): List<MediationInfo> = providers.asList()

    fun getAgentList(): List<AdStatusHandler> = agents.filterNotNull()

    /**
     * Chooses a timeout per loading mode and returns it as a Long. Modes with no entry, such as 2
     * or 5, get 40000.
     */
    fun getLoadTimeout() = when (settings.loadingMode) {
        0 -> 20000
        1 -> 300000
        3 -> 60000
        4 -> 80000
        else -> 40000
    }.toLong()

    /**
     * Called by the repeating job. Each waiting agent gets checkState with the same timestamp, and
     * instantParallel applies only to non-banner types in mode 5.
     */
    private fun checkAgentsReady() {
        val time = System.currentTimeMillis()
        val instantParallel = adType != AdType.Banner && settings.loadingMode == 5
        var hasItemWaiting = false
        var hasLoadingComplete = false
        for (agent in agents) {
            if (agent?.isWaitingOperation() == true) {
                hasItemWaiting = true
                if (agent.checkState(time, instantParallel)) {
                    hasLoadingComplete = true
                }
            }
        }
        // With no agent left waiting, polling stops. If any agent finished, a new pass runs so the
        // waterfall can move on.
        if (!hasItemWaiting) cancelRepeat()
        if (hasLoadingComplete) run()
    }

    /**
     * Stops polling only when no agent is waiting. Otherwise the repeating job keeps running.
     */
    protected fun finishIfIdle() {
        agents.forEach {
            if (it?.isWaitingOperation() == true) return
        }
        cancelRepeat()
    }

    /**
     * Guards run in order: disabled or empty, paused, fullscreen visible, then offline. Only the
     * fullscreen case and the non-manual offline case reschedule themselves.
     */
    override fun run() {
        if (!enabledFlag.get() || providers.isEmpty()) return
        if (parent.getPausedFlag().get()) {
            logEvent("Update Waterfall are skipped because Mediation manager is paused", secondary = true)
            return
        }
        // A pass that gets this far replaces any pending retry, so two retries are never queued.
        retryJob?.cancel()

        if (parent.isFullscreenAdVisible) {
            logEvent("Update Waterfall are skipped. Fullscreen Ad shown already.", secondary = true)
            retryJob = scheduleRetry()
            return
        }
        // The connectivity check applies only when there is more than one provider. In manual mode
        // (5), the failure goes to listeners once instead of being retried.
        if (providers.size > 1 && !CASHandler.isNetworkConnected()) {
            logEvent("Update Waterfall are skipped. The internet is not reachable.", secondary = true)
            if (settings.loadingMode == 5) {
                if (loadStatus != 2) {
                    loadStatus = 2
                    var node = parent.onAdLoadEvent.root
                    // The next node is read before the listener is called, so a listener that
                    // unsubscribes itself does not break the walk. Each listener's exception is
                    // logged and does not stop the others.
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onAdFailedToLoad(adType, "The internet is not reachable.")
                        } catch (e: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", e)
                        }
                        node = next
                    }
                }
            } else {
                retryJob = scheduleRetry()
            }
            return
        }
        retryJob = null
        // Claims a new generation for this pass. If onWaterfallUpdated or a callback causes a
        // nested run() or cancelRepeat(), the counter moves on and this pass returns without
        // acting on stale results.
        val renewCounter = (updateCounter + 1) % 1000

        updateCounter = renewCounter
        val iterator = buildWaterfall(false, renewCounter)
        if (renewCounter != updateCounter) return

        // No Fill is reported only at the lowest level, when nothing loaded, loads or initializes
        // in this pass and the iterator walked past the last provider. loadStatus 2 keeps it from
        // being reported twice.
        if (loadStatus != 2 && targetLevel == minLevel &&
            iterator.lastIndex < 0 && iterator.cursor == 0 && providers.isNotEmpty() && iterator.currentIndex > providers.size - 1
        ) {
            logEvent("Update Waterfall. No Fill")
            loadStatus = 2
            val errorInfo = if (providers.isEmpty()) {
                "A early call to load ads. Please use OnInitializationListener to wait of initialization done."
            } else "No Fill"
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, errorInfo)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", e)
                }
                node = next
            }
            if (parent.settings.loadingMode == 5) {
                finishIfIdle()
                return
            }
        }
        val readyCount = iterator.logWaterfallState()
        // Example: 5 providers with 3 skipped and limit 1 give readyCount 1. If cursor is still 0,
        // targetLevel drops by one and run() repeats with more providers eligible.
        if (minLevel < targetLevel && (iterator.lastIndex > -1 || readyCount <= 0 || iterator.cursor < readyCount)) {
            targetLevel--
            logEvent("Update Waterfall reduced Target level to $targetLevel")
            run()
        } else {
            // hasMore is true while slots are unused or an adapter is still initializing, and
            // polling continues only in that case.
            if (iterator.hasMore()) {
                scheduleRepeat()
            } else {
                finishIfIdle()
            }
        }
    }

    /**
     * Returns true when slot i has a usable agent. An existing agent with currStatus 4 is
     * re-examined, so it can be replaced once its adapter becomes ready.
     */
    private fun tryInitAgent(i: Int, iterator: WaterfallIterator): Boolean {
        val agent = agents[i]
        if (agent != null && agent.currStatus != 4) return true
        val data = providers[i]
        // A missing adapter or any failure branch adds to skippedCount, which lowers readyCount in
        // logWaterfallState.
        val provider = Config.debugSettings.getAdapter(data.net)
        if (provider == null) {
            if (agent == null) {
                agents[i] = FailedAgent(this, i, 5, "Adapter not found")
            } else {
                agent.message = "SDK not found"
            }
            iterator.skippedCount++
            return false
        }
        // State 0 falls through to agent creation. States 1 and 4 subscribe this manager so
        // onMediationInitialized calls run() again, and 4 also starts initialization. States 2 and
        // 5 record the adapter's error message.
        when (provider.state) {
            1 -> {
                // markFailed uses up an iterator slot and sets cancelled, so hasMore keeps polling
                // alive until the adapter finishes.
                iterator.markFailed()
                provider.subscribeOnInit(this)
                return false
            }
            0 -> {}
            2,
            5 -> {
                if (agent == null) {
                    agents[i] = FailedAgent(this, i, 4, provider.errorMessage)
                } else {
                    agent.message = provider.errorMessage
                }
                iterator.skippedCount++
                return false
            }
            4 -> {
                iterator.markFailed()
                provider.subscribeOnInit(this)
                provider.initialize()
                return false
            }
            else -> {
                iterator.skippedCount++
                return false
            }
        }
        // A null result is counted as skipped and leaves the slot unchanged, so the next pass
        // tries again.
        val newAgent = createAgent(i, provider, data)
        if (newAgent != null) {
            agents[i] = newAgent
            return true
        }
        iterator.skippedCount++
        return false
    }

    /**
     * Builds an agent for the ad type. An ActivityNotFoundException yields null so creation can be
     * retried later. Any other Throwable, including unsupported ad types, yields a FailedAgent
     * that stays in the slot.
     */
    private fun createAgent(i: Int, provider: MediationAdapter, data: MediationInfoData): MediationAgent? {
        val newAgent = try {
            when (adType) {
                AdType.Banner -> provider.initBanner(data)
                AdType.Interstitial -> provider.initInterstitial(data)
                AdType.Rewarded -> provider.initRewarded(data)
                else -> throw Exception("Not supported type " + adType.name)
            }
        } catch (e: ActivityNotFoundException) {
            logEvent("Init Agent delayed: ${data.identifier} " + e.localizedMessage)
            return null
        } catch (e: Throwable) {
            val message = e.localizedMessage
            logEvent("Init agent failed. ${data.identifier} $message")
            return FailedAgent(this, i, 6, message)
        }

        newAgent?.apply {
            // Providers with lvl 0 or below start with currStatus 9 instead of 0.
            currStatus = if (data.lvl > 0) 0 else 9
            message = ""
            index = i
            // Binds the agent to this manager with the price that AgentFactory computes from the
            // current settings, then lets the parent publish its status.
            initManager(this@MediationManager2, AgentFactory.instance.getCpm(parent.getSettingsData(), adType, data))
            parent.dispatchStatus(this)
        }
        return newAgent
    }

    /**
     * settings lists indices into providers in waterfall order. Example: settings [2,0] with
     * providers [A,B,C] produce the waterfall [C,A]. Out-of-range and null entries are dropped.
     */
    fun initProviders(settings: IntArray, providers: Array<MediationInfoData?>) {
        // If LastPage has no adapter or agent creation throws, providers and agents stay as they
        // were.
        if (settings.isEmpty()) {
            // Without a configured waterfall only the LastPage provider is used
            val adapter = Config.debugSettings.getAdapter("LastPage")
            if (adapter != null) {
                val data = MediationInfoData("LastPage", lvl = 1)
                val agent = try {
                    createAgent(0, adapter, data)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched ", e)
                    null
                }
                if (agent != null) {
                    this.providers = arrayOf(data)
                    agents = arrayOf<MediationAgent?>(agent)
                }
            }
        } else {
            val newAgents = ArrayList<MediationAgent?>()
            val newProviders = ArrayList<MediationInfoData>()
            val oldProviders = this.providers
            val oldAgents = agents
            val oldActive = activePosition.get()
            var newActive = -1
            for (index in settings) {
                try {
                    if (index >= providers.size) continue
                    val data = providers[index] ?: continue
                    // Matching relies on MediationInfoData equality. A matched agent keeps its
                    // state but gets its new index and a fresh price, and the active position
                    // follows it.
                    val oldIndex = oldProviders.indexOf(data)
                    var agent: MediationAgent? = null
                    if (oldIndex > -1) {
                        agent = oldAgents[oldIndex]
                        if (agent != null) {
                            // Reuse the existing agent at its new position
                            agent.index = newProviders.size
                            agent.initManager(this, AgentFactory.instance.getCpm(parent.getSettingsData(), adType, data))
                            if (oldActive == oldIndex) {
                                newActive = newProviders.size
                            }
                        }
                    }
                    // Neither targetLevel nor minLevel is reset here, so both combine with values
                    // from earlier calls.
                    targetLevel = max(targetLevel, data.lvl)
                    minLevel = min(minLevel, data.lvl)
                    newProviders.add(data)
                    newAgents.add(agent)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched ", e)
                }
            }
            this.providers = newProviders.toTypedArray()
            agents = newAgents.toTypedArray()
            activePosition.set(newActive)
        }
        logEvent("init ${agents.size} providers")
    }

    /**
     * Moves the entry at index so prices stay in descending order. The new slot is the first other
     * slot with a known price (above -0.5) lower than cpm. Example: with cpms [5,4,3,2], index 3
     * repriced to 4.5 stops at slot 1 and gives [5,4.5,4,3]. Index 0 repriced to 2.5 finds slot 3,
     * which becomes 2 after the shift, giving [4,3,2.5,2].
     */
    fun updateWaterfallPosition(index: Int, cpm: Double) {
        val currentAgents = agents
        if (currentAgents.isEmpty()) return
        val data = providers[index]
        val agent = currentAgents[index]
        // Find the first position with a lower price
        var newPosition = 0
        for (other in currentAgents) {
            if (newPosition != index) {
                if (other == null) {
                    // A slot without an agent uses the price derived from settings.
                    val otherCpm = AgentFactory.instance.getCpm(parent.getSettingsData(), adType, providers[newPosition])
                    if (otherCpm > -0.5 && otherCpm < cpm) break
                } else if (other.cpm > -0.5 && other.cpm < cpm) {
                    break
                }
            }
            newPosition++
        }
        // The entry is already directly before the first cheaper slot, or last with none cheaper,
        // so the order holds.
        if (index == newPosition - 1) {
            logEvent("Call ECPM changed but Waterfall position not changed", index, true)
            return
        }
        val active = activePosition.get()
        val wasActive = active == index
        // Moving down: later entries shift up one place. The target is reduced by one because
        // removing the entry frees a slot above it.
        if (index < newPosition) {
            newPosition--
            for (i in index until newPosition) {
                val next = i + 1
                providers[i] = providers[next]
                val moved = agents[next]
                agents[i] = moved
                if (moved != null) {
                    moved.index = i
                    parent.dispatchStatus(moved)
                }
                if (!wasActive && active == next) {
                    activePosition.set(i)
                }
            }
        } else {
            // Moving up: entries from newPosition to index-1 shift down one place, from the end
            // backwards so none is overwritten.
            for (i in index - 1 downTo newPosition) {
                val next = i + 1
                providers[next] = providers[i]
                val moved = agents[i]
                agents[next] = moved
                if (moved != null) {
                    moved.index = next
                    parent.dispatchStatus(moved)
                }
                if (!wasActive && active == i) {
                    activePosition.set(next)
                }
            }
        }
        providers[newPosition] = data
        agents[newPosition] = agent
        agents[newPosition]?.index = newPosition
        if (wasActive) {
            activePosition.set(newPosition)
            logEvent("Active waterfall position changed from $active to $newPosition", newPosition, true)
        }
        val price = "%.6f".format(cpm)
        logEvent("Position in Waterfall changed from $index to $newPosition with price: $price", newPosition)
    }

    /**
     * Skipped while paused. Cancelling the previous job first keeps a single 3000 ms poller.
     */
    protected fun scheduleRepeat() {
        if (!parent.getPausedFlag().get()) {
            repeatJob?.cancel()
            repeatJob = CASHandler.repeating(3000, repeatCheck)
        }
    }

    fun canReduceLevel(): Boolean = minLevel < targetLevel

    /**
     * An adapter this manager subscribed to finished initializing, so the pass is rebuilt.
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        run()
    }

    /**
     * Allowed in manual mode (5) at any time, or in other modes only while loadStatus is still 0.
     * Agents with currStatus 10 are reset to 0 so they become eligible to load again.
     */
    fun startManualLoad() {
        if (settings.loadingMode != 5 && loadStatus != 0) {
            logWarning("Manual load ad is available only for AdsSettings.loadingMode = LoadingManagerMode.Manual.")
            return
        }
        loadStatus = 1
        agents.forEach { if (it != null && it.currStatus == 10) it.currStatus = 0 }
        logEvent("Begin manual load ad")
        run()
    }

    /**
     * In manual mode, loading waits for startManualLoad instead of starting here.
     */
    open fun enable() {
        logEvent("Will enabled")
        enabledFlag.set(true)
        if (providers.isEmpty()) {
            logEvent("Unsuccessful attempt to activate since providers list empty.")
            return
        }
        if (settings.loadingMode != 5) {
            run()
        }
    }

    /**
     * In manual mode, an update runs only after startManualLoad has set loadStatus to 1.
     */
    fun requestUpdate() {
        if (loadStatus == 1 || settings.loadingMode != 5) {
            run()
        }
    }

    open fun disable(message: String = "") {
        logEvent("Will disabled. $message")
        cancelRepeat()
        // getAndSet ensures ads are disposed only on the transition from enabled, so repeated
        // calls do nothing more.
        if (enabledFlag.getAndSet(false)) {
            agents.forEach { it?.safeDisposeAd() }
        }
    }

    /**
     * Bumping the generation also aborts any buildWaterfall loop in progress, not just the poller.
     */
    fun cancelRepeat() {
        updateCounter = (updateCounter + 1) % 1000
        repeatJob?.cancel()
        repeatJob = null
    }

    /**
     * Walks eligible indices and stops early once the generation changes. onWaterfallUpdated may
     * end the pass through onLoadSuccess or markFailed on the iterator.
     */
    private fun buildWaterfall(reversed: Boolean, renewCounter: Int): WaterfallIterator {
        val iterator = WaterfallIterator(targetLevel, reversed)
        for (i in iterator) {
            if (renewCounter == updateCounter) {
                if (tryInitAgent(i, iterator)) {
                    onWaterfallUpdated(iterator)
                }
            } else return iterator
        }
        return iterator
    }

    /**
     * Applies only to providers with load_mode 3. It returns the agent registered for the same
     * network when that agent reports isOverpriced.
     */
    fun getOverpricedAgent(forPosition: Int): MediationAgent? {
        // Check Overprice rule for current network
        if (providers[forPosition].load_mode == 3/*Overprice*/) {
            val otherAgent = agentsByNetwork[providers[forPosition].net]
            if (otherAgent != null && otherAgent.isOverpriced()) {
                return otherAgent
            }
        }
        return null
    }

    abstract fun onAdStatusChanged(status: Int)

    abstract fun showAd(callback: AdCallback)

    /**
     * A null callback is replaced by an empty AdCallback before showAd is called.
     */
    fun setAdCallback(callback: AdCallback?) {
        events.setCallback(callback)
        showAd(callback ?: object : AdCallback {})
    }

    protected open fun shouldAutoLoad() = true

    /**
     * Checks run in order: enabled, non-empty waterfall, not paused, and manual mode already
     * loading. If any fails, the result is false without looking at agents.
     */
    open fun isAdReady(): Boolean {
        if (!enabledFlag.get()) {
            logEvent("IsAdReady response: Manager is disabled!")
            return false
        }
        if (agents.isEmpty()) {
            logEvent("IsAdReady response: Waterfall is empty.")
            return false
        }
        if (parent.getPausedFlag().get()) {
            logEvent("IsAdReady response: Manager is paused!")
            return false
        }
        if (settings.loadingMode == 5 && loadStatus == 0) {
            logEvent("IsAdReady response: Before showing, you need to load ads. Else you can use one of the automatic cache mode.")
            return false
        }
        return if (shouldAutoLoad()) {
            // If current or pre-cached one available
            hasCachedAd()
        } else false
    }

    // Called on Ad Agent Loaded
    open fun onAgentLoaded(handler: MediationAgent) {
        logEvent("Loaded in " + handler.lastResponseTime + " milliseconds", handler.index)
        // Example: levels 1 to 3 with targetLevel 3, and an agent at lvl 3 loads. targetLevel
        // becomes 2, and run() then tries cheaper providers as well.
        val needRepeat = minLevel < targetLevel // Check can decrease level
        if (needRepeat) {
            targetLevel = min(targetLevel, providers[handler.index].lvl - 1)
            logEvent("After loaded: Target level has been reduced to $targetLevel", secondary = true)
        }
        // Listeners hear about success once until loadStatus changes again.
        if (loadStatus != 3) {
            logEvent("Update Stack status. Ad load success")
            loadStatus = 3
            var node = parent.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdLoaded(adType)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", e)
                }
                node = next
            }
        }
        if (needRepeat) run()
    }

    // Called on Ad Agent Shown
    open fun onAgentShown(
        handler: MediationAgent // subscribed manager
    ) {
        logEvent("Shown", handler.index)
        Config.debugSettings.adEventLogger?.logShown(providers[handler.index].net, adType)
        AgentFactory.writePreference("lastadsinfoshowmediation" + adType.name, providers[handler.index].net)
        events.dispatchShown(handler)
    }

    // Called on Ad Agent Clicked
    open fun onAgentClicked(handler: MediationAgent) {
        if (handler.index != activePosition.get()) return // If other Agent for same Ad type showed
        logEvent("Click", handler.index)
        sendAnalyticsEvent("Click", handler.index)
        events.dispatchClick()
    }

    // Called on Ad Agent Closed
    open fun onAgentClosed(agent: MediationAgent) {
    }

    // Called on Ad Agent LoadFailed
    open fun onAgentLoadFailed(handler: MediationAgent) {
        logEvent("Failed to load: " + handler.message, handler.index, true)
        // Runs a new pass so the waterfall can move to the next provider.
        run()
    }

    // Called on Ad Agent Reset
    open fun onAgentReset(handler: MediationAgent) {
    }

    abstract fun onAdEvent(event: String, param: Long)

    fun logWarning(message: String, position: Int = -1) {
        Log.w("CAS", formatLogPrefix(position, message))
    }

    /**
     * With debug enabled, secondary messages go only to verbose logcat, and others go to debug
     * logcat and the event logger. With debug disabled, only non-secondary messages reach the
     * event logger.
     */
    fun logEvent(message: String, position: Int = -1, secondary: Boolean = false) {
        val settings = Config.debugSettings
        if (settings.isEnabled) {
            val text = formatLogPrefix(position, message)
            if (secondary) Log.v("CAS", text)
            else {
                Log.d("CAS", text)
                settings.adEventLogger?.log(text)
            }
        } else if (!secondary) {
            settings.adEventLogger?.log(formatLogPrefix(position, message))
        }
    }

    fun logException(e: Throwable, position: Int = -1) {
        Log.e("CAS", "Catched " + formatLogPrefix(position, ""), e)
    }

    /**
     * Example: position 3 on a Banner provider with net X gives "Banner [X_3] message". A position
     * out of range drops the bracket.
     */
    private fun formatLogPrefix(position: Int, message: String): String {
        return if (position in providers.indices) {
            "${adType.name} [${providers[position].net}_$position] $message"
        } else "${adType.name} $message"
    }

    /**
     * Nothing is sent in demo mode or when analytics collection is off. The adapter and waterfall
     * fields are added only when available.
     */
    fun sendAnalyticsEvent(action: String, agentIdx: Int) {
        if (parent.isDemoAdMode || !settings.analyticsCollectionEnabled) return
        val bundle = Bundle()
        bundle.putString("ad", adType.name)
        bundle.putString("action", action)
        if (agentIdx > -1 && agentIdx < providers.size) {
            bundle.putString("adapter", providers[agentIdx].identifier)
        }

        val name = parent.getSettingsData().waterfallName
        if (name != null && name.isNotEmpty()) {
            bundle.putString("waterfall", name)
        }
        CASAnalytics.log("PSV_AdEvent", bundle)
    }

    /**
     * Classifies why a show was skipped. Example: statuses [0,3,3] give total 3, failed 2 and
     * active 0, which is LoadNotBegin. Statuses [1,3,3] give LoadInProgress.
     */
    fun logShowSkipped() {
        if (parent.isDemoAdMode || !settings.analyticsCollectionEnabled || !CASHandler.isNetworkConnected())
            return

        var total = 0
        var failed = 0
        var active = 0
        for (agent in agents) {
            if (agent == null) continue
            total++
            if (agent.currStatus == 1) active++
            else if (agent.currStatus != 0) failed++
        }
        val reason = if (total == 0 && failed == 0) "InitInProgress"
        else if (total == failed) "NoFillAll"
        else if (active == 0) "LoadNotBegin"
        else "LoadInProgress"
        CASAnalytics.logError(adType.name, "ShowSkipped", reason)
    }

    /**
     * Serves as both Iterable and Iterator, so it can be walked only once. hasNext advances the
     * position and next() just reads it, so next() is valid only after hasNext returned true.
     */
    protected inner class WaterfallIterator(
        private val levelThreshold: Int,
        private val reversed: Boolean
    ) : Iterable<Int>, Iterator<Int> {
        /**
         * A single slot when reversed, when lower levels remain below the threshold, or when
         * loadingMode is above 2. Otherwise maxRetries (2) slots.
         */
        @JvmField val limit = if (reversed || minLevel < levelThreshold || settings.loadingMode > 2) 1 else maxRetries

        @JvmField var currentIndex = if (reversed) providers.size else -1
        @JvmField var cursor = 0
        @JvmField var cancelled = false
        @JvmField var lastIndex = -1
        @JvmField var skippedCount = 0

        override fun iterator(): Iterator<Int> {
            return this
        }

        /**
         * cancelled keeps this true after markFailed, even when every slot is used.
         */
        fun hasMore(): Boolean = cancelled || cursor < limit

        override fun next(): Int {
            return currentIndex
        }

        fun markFailed() {
            cursor++
            cancelled = true
        }

        /**
         * Skips providers below the threshold and counts each skip in skippedCount. It returns
         * false when slots run out or the index leaves the array.
         */
        override fun hasNext(): Boolean {
            if (cursor > limit - 1) return false
            do {
                if (reversed) currentIndex-- else currentIndex++
                if (currentIndex !in providers.indices) return false
            } while (providers[currentIndex].lvl < levelThreshold && ++skippedCount > -1)
            return true
        }

        /**
         * Setting cursor to limit ends iteration. lastIndex records which provider loaded, which
         * run() uses for its No Fill and level checks.
         */
        fun onLoadSuccess() {
            this.cursor = limit
            this.lastIndex = currentIndex
            if (loadStatus != 3) {
                logEvent("Update Waterfall status. Ad load success")
                loadStatus = 3
                var node = parent.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(adType)
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", e)
                    }
                    node = next
                }
            }
        }

        fun logWaterfallState(): Int {
            val max = providers.size
            // Example: limit 2 with 4 providers and 3 skipped gives readyCount 1. The debug line
            // prints one character per agent slot, chosen by currStatus.
            val readyCount = min(limit, max - skippedCount)

            if (Config.debugSettings.isEnabled) {
                val builder = StringBuilder(adType.name + "\tWaterfall updated\n")
                agents.forEach {
                    builder.append(
                        when {
                            it == null -> "."
                            it.currStatus == 0 -> {
                                if (it.isAdCached()) "+" else "*"
                            }
                            it.currStatus == 1 -> "~"
                            it.currStatus == 2 -> "T"
                            it.currStatus == 3 || it.currStatus == 10 -> "-"
                            it.currStatus == 4 || it.currStatus == 6 -> "_"
                            it.currStatus == 7 || it.currStatus == 8 -> ">"
                            it.currStatus == 9 -> "F"
                            it.currStatus == 11 -> "S"
                            it.currStatus == 12 -> "W"
                            else -> "?"
                        }
                    )
                }
                Log.d("CAS", builder.toString())
            }
            return readyCount
        }
    }
}
