/*
 * Checks app-return interstitials across four background and foreground cycles: enabled, then
 * skipped once, then enabled again, then disabled. A second activity is stopped and restarted in
 * each cycle, and the running count of shown events after each return is compared with the
 * expected list.
 */
package com.cleversolutions

import android.app.Activity
import com.cleversolutions.internal.LifecycleHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class AppReturnTest : CasTestBase() {
    @Test
    fun appReturnShowsAnInterstitialUnlessSkippedOrDisabled() {
        // A single AdMob interstitial unit from cached settings, given time to load before the
        // cycles start.
        val manager = startWith("""{"providers": [{"net": "AdMob", "settings": {"inter_AdUnit": "u"}}], "interstitial": [0]}""", flags = 2)
        settle(5000)
        val events = Events()
        manager.enableAppReturnAds(events)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The activities of this and earlier tests were never stopped: only the new one counts.
        LifecycleHandler::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.set(null, 1)
        val shown = mutableListOf<Int>()
        repeat(4) {
            // A skip comes before cycle 1 and disabling before cycle 3, so only cycles 0 and 2 add
            // a show, giving counts 1, 1, 2, 2.
            when (it) {
                1 -> manager.skipNextAppReturnAds()
                3 -> manager.disableAppReturnAds()
            }
            controller.pause().stop()
            settle()
            // The restart lifts the started count from zero with leftApp set, which
            // LifecycleHandler reports as a return.
            controller.restart().resume()
            settle(5000)
            shown += events.log.count { it == "shown" }
        }
        assertEquals(listOf(1, 1, 2, 2), shown)
        assertEquals(listOf("shown", "closed", "shown", "closed"), events.log)
    }
}
