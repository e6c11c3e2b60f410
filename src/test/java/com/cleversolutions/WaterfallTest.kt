/*
 * Checks waterfall ordering by level, when no fill is reported, and the timing of one agent's
 * retry. The admob helper starts two AdMob agents, a and b, from cached settings, with b's level
 * adjustable. The last test drives an agent's request state directly, with beginRequest and
 * onAdFailedToLoad, and reads it through checkState at chosen times.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.System.currentTimeMillis
import java.util.Vector

class WaterfallTest : CasTestBase() {
    /**
     * Agent b's level defaults to 1; id names the settings, and a new value gives a separate
     * manager.
     */
    private fun admob(a: String, b: String, lvlB: Int = 1, id: String = "cached") = startWith("""{"providers": [
        {"net": "AdMob", "label": "a", "settings": {"inter_AdUnit": "$a"}},
        {"net": "AdMob", "label": "b", "lvl": $lvlB, "settings": {"inter_AdUnit": "$b"}}], "interstitial": [0, 1]}""", id, 2)

    @Test
    fun higherLevelLoadsBeforeLowerOne() {
        val manager = admob("u", "u", lvlB = 2)
        val loaded = Vector<String>()
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                if (status.status == "Loaded") loaded += status.identifier
            }
        })
        settle(5000)
        // With b at level 2, b loads before a, although a comes first in the index list.
        assertEquals(listOf("AdMob_b", "AdMob_a"), loaded)
    }

    @Test
    fun noFillIsReportedOnceAndOnlyWhenTheWholeWaterfallFailed() {
        val events = Vector<String>()
        // While AdMob initializes, Unity's no fill is not the waterfall's.
        for (start in listOf({ startWith("""{"providers": [{"net": "Unity", "settings": {"GameID": "1", "inter_PlacementID": "nofill"}},
                {"net": "AdMob", "settings": {"inter_AdUnit": "u"}}], "interstitial": [0, 1]}""", flags = 2) }, { admob("nofill", "nofill", id = "x") })) {
            val manager = start()
            manager.onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    events += "loaded"
                }
                override fun onAdFailedToLoad(type: AdType, error: String?) {
                    events += "$type $error"
                }
            })
            settle(5000)
            // Turning the type off and on again requests the waterfall once more.
            manager.setEnabled(AdType.Interstitial, false)
            manager.setEnabled(AdType.Interstitial, true)
            settle(5000)
        }
        assertEquals(listOf("loaded", "Interstitial No Fill"), events)
    }

    @Test
    fun timedOutOrFailedAgentWaitsItsDelay() {
        val manager = admob("u", "u")
        settle(5000)
        val agent = manager.getMediationStatus(AdType.Interstitial)[0] as MediationAgent
        val timeout = manager.getManagerForType(AdType.Interstitial)!!.getLoadTimeout()
        var time = currentTimeMillis()
        agent.beginRequest()
        assertFalse(agent.checkState(time + timeout - 1, false))
        time = currentTimeMillis() + timeout
        // A request is timed out only once the full load timeout has passed, and its status
        // becomes Timeout.
        assertTrue(agent.checkState(time, false))
        assertEquals("Timeout", agent.status)
        assertFalse(agent.checkState(time + 9999, false))
        // After a timeout the agent waits 10000 ms: 9999 is still too early. It then returns to
        // currStatus 0.
        assertTrue(agent.checkState(time + 10000, false))
        assertEquals(0, agent.currStatus)
        settle()
        time = currentTimeMillis()
        // The 3f delay makes the agent wait 3000 ms, so 2999 is too early.
        agent.onAdFailedToLoad("x", 3f)
        settle()
        assertFalse(agent.checkState(time + 2999, false))
        assertEquals("Failed", agent.status)
        assertTrue(agent.checkState(currentTimeMillis() + 3000, false))
        assertEquals(0, agent.currStatus)
        agent.beginRequest()
        // With true as the second argument, a timed-out request ends in currStatus 10 instead.
        assertTrue(agent.checkState(currentTimeMillis() + timeout, true))
        assertEquals(10, agent.currStatus)
    }
}
