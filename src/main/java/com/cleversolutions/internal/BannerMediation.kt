package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import java.lang.ref.WeakReference

/**
 * The waterfall of banner ads, shown in the attached banner view and refreshed by the banner
 * interval.
 */
internal class BannerMediation(parent: MediationManagerImpl) : MediationManager2(AdType.Banner, parent) {

    @Volatile
    private var size: AdSize = AdSize.default
    private var bannerView = WeakReference<InternalBannerLogic>(null)
    @Volatile
    private var shownAgent: MediationBannerAgent? = null
    private var refreshJob: CASJob? = null
    @Volatile
    private var hidden = false

    fun getSize(): AdSize = size

    /**
     * A new size drops the loaded banners and loads again.
     */
    fun setSize(newSize: AdSize) {
        if (newSize == size) return
        size = newSize
        CASHandler.self { reset() }
    }

    override fun onWaterfallUpdated(waterfall: WaterfallIterator) {
        val agent = agents[waterfall.currentIndex] ?: return
        when (agent.currStatus) {
            0 -> if (agent.isAdCached()) {
                waterfall.onLoadSuccess()
                if (shownAgent == null) display(agent)
            } else {
                waterfall.cursor++
                agent.beginRequest()
            }
            1 -> waterfall.cursor++
            else -> waterfall.skippedCount++
        }
    }

    /**
     * Queued on the main thread behind a release the view asked for before (hidden and shown
     * again at once). A new view takes the shown ad over; any attach ends hideBanner().
     */
    fun attach(context: Context, view: InternalBannerLogic) = CASHandler.main {
        contextRef = WeakReference(context)
        if (bannerView.get() !== view) shownAgent = null
        hidden = false
        bannerView = WeakReference(view)
        events.setCallback(view)
        CASHandler.self {
            val loaded = agents.firstOrNull { it != null && it.currStatus == 0 && it.isAdCached() }
            if (loaded != null) display(loaded) else requestUpdate()
        }
    }

    /**
     * A banner view hands itself back when it hides: its ad is taken out until it attaches again.
     */
    fun setCallback(callback: AdCallback) {
        if (bannerView.get() === callback) {
            release()
            bannerView = WeakReference(null)
        }
    }

    /**
     * hideBanner(): the ad stays out until a banner view attaches again.
     */
    fun hide() {
        hidden = true
        release()
    }

    private fun release() {
        refreshJob?.cancel()
        val agent = shownAgent ?: return
        shownAgent = null
        activePosition.set(-1)
        CASHandler.main { agent.hideAd() }
    }

    fun reset() {
        release()
        agents.forEach { it?.safeDisposeAd() }
        requestUpdate()
    }

    private fun display(agent: MediationAgent) {
        val view = bannerView.get() ?: return
        if (hidden || agent !is MediationBannerAgent || shownAgent === agent) return
        shownAgent = agent
        activePosition.set(agent.index)
        CASHandler.main {
            agent.setContainer(view)
            agent.show()
        }
        onAgentShown(agent)
        scheduleRefresh(agent)
    }

    override fun onAgentLoaded(handler: MediationAgent) {
        super.onAgentLoaded(handler)
        if (shownAgent == null) display(handler)
    }

    /**
     * After the banner interval a refreshable ad is used up and the next one is loaded; the
     * timer waits while the manager or the agent pauses it.
     */
    private fun scheduleRefresh(agent: MediationBannerAgent) {
        refreshJob?.cancel()
        if (!agent.isRefreshable) return
        refreshJob = CASHandler.post(settings.bannerRefreshInterval * 1000L) {
            if (shownAgent !== agent) return@post
            if (parent.getPausedFlag().get() || agent.isRefreshTimerPause) {
                scheduleRefresh(agent)
            } else {
                logEvent("Refresh", agent.index)
                shownAgent = null
                agent.onRefreshed()
                run()
            }
        }
    }

    override fun onAgentClosed(agent: MediationAgent) {
        events.dispatchClosed()
    }

    override fun onAdStatusChanged(status: Int) {
        logEvent("Status changed to $status", secondary = true)
    }

    override fun showAd(callback: AdCallback) {
        events.setCallback(callback)
        bannerView.get()?.let { view -> contextRef.get()?.let { attach(it, view) } }
    }

    override fun onAdEvent(event: String, param: Long) {
        logEvent(event, param.toInt())
        if (event != "Completed") events.dispatchShowFailed(event)
    }
}
