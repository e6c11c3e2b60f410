/*
 * Checks interstitial and rewarded ads against a waterfall of two AdMob agents, where a cannot
 * fill and b can. Each test sets CAS.settings and then calls startWith. It waits with settle,
 * loads or shows an ad, and compares the callback log that an Events object collects. Flags 2
 * enable only interstitials and flags 4 only rewarded ads.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Vector

class FullscreenTest : CasTestBase() {
    /**
     * Agent a's interstitial unit nofill never fills and agent b's unit does. The index lists put
     * a then b in the interstitial waterfall and only b in the rewarded one, so the identifiers
     * read AdMob_a and AdMob_b.
     */
    private val waterfall = """{"providers": [{"net": "AdMob", "label": "a", "settings": {"inter_AdUnit": "nofill"}},
        {"net": "AdMob", "label": "b", "settings": {"inter_AdUnit": "u", "reward_AdUnit": "u"}}],
        "interstitial": [0, 1], "rewarded": [1]}"""

    /**
     * Settles before returning, so the log already holds every callback that the show produced.
     */
    private fun showInterstitial(manager: MediationManagerImpl) =
        Events().also { manager.showInterstitial(activity, it); settle() }

    @Test
    fun interstitialFailsOverShowsAndKeepsItsInterval() {
        CAS.settings.interstitialInterval = 60
        val manager = startWith(waterfall, flags = 2)
        // No settle has run since start, so the manager reports that nothing is ready.
        assertEquals(listOf("failed: Ad are not ready"), showInterstitial(manager).log)
        settle(5000)
        assertTrue(manager.isAdReady(AdType.Interstitial))
        // Statuses follow waterfall order: a failed on nofill and b loaded.
        assertEquals(listOf("Failed", "Loaded"), manager.getMediationStatus(AdType.Interstitial).map { it.status })
        val events = showInterstitial(manager)
        assertEquals(listOf("shown", "closed"), events.log)
        assertEquals("AdMob_b", events.shown!!.identifier)
        settle(5000)
        assertTrue(manager.isAdReady(AdType.Interstitial))
        // Readiness and the interval are checked apart: the reloaded ad is ready, yet a show
        // within the interval of 60 after b's impression is refused.
        assertEquals(listOf("failed: Interval between impressions Ad has not yet passed"), showInterstitial(manager).log)
    }

    @Test
    fun manualModeLoadsOnlyWhenAskedAndRetriesFailedAgentsThen() {
        CAS.settings.loadingMode = 5
        val manager = startWith(waterfall, flags = 2)
        val failures = Vector<String>()
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                if (status.status == "Failed") failures += status.identifier
            }
        })
        settle(5000)
        // With loadingMode 5 the waterfall stays untouched until loadInterstitial is called.
        assertFalse(manager.isAdReady(AdType.Interstitial))
        manager.loadInterstitial()
        settle(5000)
        assertTrue(manager.isAdReady(AdType.Interstitial))
        assertEquals(listOf("AdMob_a"), failures)
        val failed = manager.getMediationStatus(AdType.Interstitial)[0] as MediationAgent
        // In this mode the failed agent a is not retried on its own, even with a time a minute
        // ahead. Only the next loadInterstitial requests it again, which adds the second AdMob_a
        // failure.
        assertFalse(failed.checkState(System.currentTimeMillis() + 60000, false))
        assertEquals(10, failed.currStatus)
        manager.loadInterstitial()
        settle()
        assertEquals(listOf("AdMob_a", "AdMob_a"), failures)
    }

    @Test
    fun rewardedLoadsOnRequestAndRewardsBeforeClose() {
        CAS.settings.loadingMode = 5
        val manager = startWith(waterfall, flags = 4)
        settle(5000)
        assertFalse(manager.isAdReady(AdType.Rewarded))
        manager.loadRewardedAd()
        settle(5000)
        assertTrue(manager.isAdReady(AdType.Rewarded))
        val events = Events()
        manager.showRewardedAd(activity, events)
        settle()
        // The reward callback comes between shown and closed.
        assertEquals(listOf("shown", "complete", "closed"), events.log)
    }
}
