package com.cleversolutions.internal

import android.app.Activity
import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

/**
 * The waterfall of interstitial or rewarded ads, and their show.
 */
internal class FullscreenMediation(type: AdType, parent: MediationManagerImpl) : MediationManager2(type, parent) {

    @Volatile
    private var showing = false
    private var lastClosedTime = 0L

    fun isShowing() = showing

    /**
     * One waterfall step: a loaded agent ends the pass, an idle one starts loading and takes an
     * attempt, as does one still loading; a failed one is passed over.
     */
    override fun onWaterfallUpdated(waterfall: WaterfallIterator) {
        val agent = agents[waterfall.currentIndex] ?: return
        when (agent.currStatus) {
            0 -> if (agent.isAdCached()) waterfall.onLoadSuccess() else {
                waterfall.cursor++
                agent.beginRequest()
            }
            1 -> waterfall.cursor++
            else -> waterfall.skippedCount++
        }
    }

    override fun onAdStatusChanged(status: Int) {
        logEvent("Status changed to $status", secondary = true)
    }

    fun show(activity: Activity, callback: AdCallback?) {
        contextRef = WeakReference(activity)
        showAd(callback ?: object : AdCallback {})
    }

    /**
     * Shows the first ready agent of the waterfall, unless the manager is disabled, a fullscreen
     * ad is on screen, or the interstitial interval since the last close has not passed.
     */
    override fun showAd(callback: AdCallback) {
        val error = when {
            !isEnabled() -> "Manager is disabled"
            parent.isFullscreenAdVisible -> "Another fullscreen ad is already shown"
            adType == AdType.Interstitial && lastClosedTime > 0 &&
                    System.currentTimeMillis() - lastClosedTime < settings.interstitialInterval * 1000L ->
                "Interval between impressions Ad has not yet passed"
            !isAdReady() -> "Ad are not ready"
            else -> null
        }
        if (error != null) {
            logShowSkipped()
            AgentEventDispatcher.error(callback, error)
            return
        }
        events.setCallback(callback)
        showing = true
        CASHandler.main {
            val agent = agents.firstOrNull { it != null && it.currStatus == 0 && it.isAdReady() }
            if (agent == null) {
                showing = false
                AgentEventDispatcher.error(callback, "Ad are not ready")
            } else {
                activePosition.set(agent.index)
                logEvent("Begin show", agent.index)
                agent.show()
            }
        }
    }

    override fun onAgentShown(handler: MediationAgent) {
        super.onAgentShown(handler)
        sendAnalyticsEvent("Impression", handler.index)
    }

    override fun onAgentClosed(agent: MediationAgent) {
        logEvent("Closed", agent.index)
        showing = false
        if (adType == AdType.Interstitial) lastClosedTime = System.currentTimeMillis()
        activePosition.set(-1)
        events.dispatchClosed()
        agent.safeDisposeAd()
        requestUpdate()
    }

    override fun onAdEvent(event: String, param: Long) {
        if (event == "Completed") {
            logEvent(event, param.toInt())
            // Only a rewarded ad has a reward to report.
            if (adType == AdType.Rewarded) events.dispatchComplete()
        } else {
            // A show failure: the agent's ad is used up and the next one is loaded.
            logEvent(event)
            showing = false
            activePosition.set(-1)
            events.dispatchShowFailed(event)
            requestUpdate()
        }
    }

    fun reportRevenue(callback: AdCallback?, valueMicros: Double) {
        if (callback != null && callback != events.getCallback()) return
        CASAnalytics.log("PSV_Revenue", Bundle().apply {
            putString("ad", adType.name)
            putDouble("value", valueMicros / 1000000.0)
        })
    }
}
