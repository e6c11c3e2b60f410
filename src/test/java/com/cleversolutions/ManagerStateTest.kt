/*
 * Checks the manager's own state: which ad types are enabled, pausing with the activity or by
 * hand, the status and load events of one waterfall pass, and no-fill reporting. Most tests use
 * one AdMob agent serving both types. Tests that call startListening append AdMob status changes
 * and load results to the shared log, in the order they arrive.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

class ManagerStateTest : CasTestBase() {
    /**
     * One AdMob provider with units for both interstitial and rewarded ads.
     */
    private val admob = """{"providers": [{"net": "AdMob", "settings": {"inter_AdUnit": "i", "reward_AdUnit": "r"}}],
        "interstitial": [0], "rewarded": [0]}"""
    private val inter = AdType.Interstitial
    private val log = mutableListOf<String>()

    // Starts a manager whose listeners hear from its first waterfall pass on.
    private fun startListening(settings: String): MediationManagerImpl {
        // Parks a waiting task on CASHandler so that work startWith posts there queues behind it.
        // The countDown after both listeners are added releases that task, so no event is missed.
        val gate = CountDownLatch(1)
        CASHandler.post { gate.await() }
        return startWith(settings, flags = 2).also {
            it.onStatusChanged.add(object : AdStatusListener {
                override fun onAdStatusChanged(status: AdStatusHandler) {
                    // Only AdMob statuses are logged, so the log reads as the agent's own state
                    // changes.
                    if (status.network == "AdMob") log += status.status
                }
            })
            it.onAdLoadEvent.add(object : AdLoadCallback {
                override fun onAdLoaded(type: AdType) {
                    log += "$type loaded"
                }
                override fun onAdFailedToLoad(type: AdType, error: String?) {
                    log += "$type $error"
                }
            })
            gate.countDown()
        }
    }

    @Test
    fun enabledFlagsAndSetEnabled() {
        val manager = startWith(admob, flags = 2)
        settle(5000)
        // The first three AdType values read false, true, false. So flags 2, binary 010, enable
        // only the second type, Interstitial.
        assertEquals(listOf(false, true, false), AdType.values().take(3).map { manager.isEnabled(it) })
        assertFalse(manager.isAdReady(AdType.Rewarded))

        manager.setEnabled(inter, false)
        // setEnabled works after start: Rewarded loads although flags 2 left it off.
        manager.setEnabled(AdType.Rewarded, true)
        settle(5000)
        assertEquals(listOf(false, false, true), AdType.values().take(3).map { manager.isEnabled(it) })
        assertFalse(manager.isAdReady(inter))
        assertTrue(manager.isAdReady(AdType.Rewarded))
        val events = Events()
        manager.showInterstitial(activity, events)
        settle()
        // A show on a disabled type fails through the callback rather than throwing.
        assertEquals(listOf("failed: Manager is disabled"), events.log)
    }

    @Test
    fun pauseWithTheActivityOrByHand() {
        CAS.settings.loadingMode = 5
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = startWith(admob, flags = 2)
        settle()
        controller.pause()
        // While the activity is paused, this load request leaves the waterfall empty. The resume
        // afterwards is what loads the ad.
        manager.loadInterstitial()
        settle(5000)
        assertEquals(listOf<AdStatusHandler>(), manager.getMediationStatus(inter))
        controller.resume()
        settle(5000)
        assertTrue(manager.isAdReady(inter))
        controller.pause()
        settle()
        // Pausing with the activity also makes a loaded ad report not ready until resume.
        assertFalse(manager.isAdReady(inter))
        controller.resume()
        settle()

        // Once manual pause control is on, the activity's pause no longer matters; only onPause
        // and onResume on the manager do.
        manager.setManualPauseControl(true)
        controller.pause()
        settle()
        assertTrue(manager.isAdReady(inter))
        manager.onPause()
        settle()
        assertFalse(manager.isAdReady(inter))
        manager.onResume()
        settle()
        assertTrue(manager.isAdReady(inter))
    }

    @Test
    fun inspectTheWaterfallAndAShow() {
        val manager = startListening(admob)
        settle(5000)
        // Two AdMob statuses come first, then the load event. No show has happened yet, so there
        // is no last active network.
        assertEquals(listOf("Idle", "Loaded", "Interstitial loaded"), log)
        assertNull(manager.getLastActiveMediation(inter))

        log.clear()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) {
                log += "shown ${ad.network}"
            }
            override fun onClosed() {
                log += "closed ${manager.isFullscreenAdVisible}"
            }
        }
        @Suppress("DEPRECATION")
        manager.show(inter, callback)
        // Runs only CASHandler's queued work: the ad is already visible before the main looper
        // settles.
        shadowOf(CASHandler.selfLooper).idle()
        assertTrue(manager.isFullscreenAdVisible)
        settle(1000)
        // By onClosed the visible flag is already false, and the ad reloads after the close.
        assertEquals(listOf("shown AdMob", "closed false", "Loaded"), log)
        // Only the callback passed to the show is valid for the type.
        assertTrue(manager.isValidCallback(inter, callback))
        assertFalse(manager.isValidCallback(inter, Events()))
        val failed = Events()
        @Suppress("DEPRECATION")
        manager.show(AdType.None, failed)
        settle()
        assertEquals(listOf("failed: None manager are not initialized"), failed.log)
        // A manager from a fresh start() also reports AdMob, so the last shown network outlives
        // the manager that showed it.
        assertEquals("AdMob", start().getLastActiveMediation(inter))
    }

    @Test
    fun noFillOnceWhenTheWholeWaterfallFails() {
        val manager = startListening("""{"providers": [{"net": "AdMob", "settings": {"inter_AdUnit": "nofill"}},
            {"net": "AdMob", "label": "b", "settings": {"inter_AdUnit": "nofill2"}}], "interstitial": [0, 1]}""")
        settle(5000)
        manager.onResume() // runs the failed waterfall again
        settle()
        // Both agents fail in each of the two passes, yet No Fill reaches the load listener only
        // once. The filter keeps only load events, since statuses do not start with Inter.
        assertEquals(listOf("Interstitial No Fill"), log.filter { it.startsWith("Inter") })
    }
}
