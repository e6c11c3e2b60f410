/*
 * Checks that start() initializes once, becomes CAS's current manager, and can show a loaded
 * interstitial end to end. Cached settings passed to startWith set the waterfall order, and a
 * failing first agent does not keep the second from loading.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : CasTestBase() {
    @Test
    fun testAdModeStartsAManagerAndLoadsEveryType() {
        val manager = start()
        settle(5000)
        assertEquals(listOf(true), initResults)
        assertSame(manager, CAS.getManager())
        // Test ads are on by default, so an interstitial is ready without any provider settings.
        assertTrue(manager.isAdReady(AdType.Interstitial))
        val events = Events()
        manager.showInterstitial(activity, events)
        settle(1000)
        assertEquals(listOf("shown", "closed"), events.log)
    }

    @Test
    fun cachedSettingsBuildTheWaterfall() {
        val manager = startWith("""{"providers": [{"net": "Unity", "settings": {"GameID": "1", "inter_PlacementID": "nofill"}},
            {"net": "AdMob", "settings": {"inter_AdUnit": "unit"}}], "interstitial": [0, 1]}""", flags = 2)
        settle(5000)
        // Order follows the interstitial index list, not which agent succeeds.
        assertEquals(listOf("Unity", "AdMob"), manager.getMediationOrder(AdType.Interstitial).map { it.net })
        assertTrue(manager.isAdReady(AdType.Interstitial))
        // Unity's nofill placement fails and AdMob still loads, so the type is ready.
        assertEquals(listOf("Failed", "Loaded"), manager.getMediationStatus(AdType.Interstitial).map { it.status })
    }
}
