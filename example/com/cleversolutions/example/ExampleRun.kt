/*
 * Runs the example activity under Robolectric, clicks its two fullscreen buttons and stops the
 * local settings server at the end. Virtual time is advanced by hand between the steps, on both
 * the main looper and the SDK's own looper.
 */
package com.cleversolutions.example

import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

// Runs the example app under Robolectric, with stubs/settings/settings.json as the settings server.
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Advances time in 100 ms steps and drains both loopers three times per step, so work one
     * looper posts to the other also runs. settle(5000) makes 51 rounds, the first without
     * advancing, and settle(0) only drains.
     */
    private fun settle(millis: Long) {
        for (i in 0..millis / 100) {
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            repeat(3) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(CASHandler.selfLooper).idle() }
        }
    }

    @Test
    fun run() {
        val json = File("stubs/settings/settings.json").readBytes()
        // Port 0 takes a free port, which is read back for the settings URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, json.size.toLong()); it.responseBody.use { o -> o.write(json) } }
        server.start()
        // Must be set before the activity is built, because its onCreate initializes the manager.
        CAS.settings.settingsUrl = "http://127.0.0.1:${server.address.port}/settings"
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The settings come on the SDK's IO thread in real time.
        for (i in 0..100) if (activity.manager.getMediationOrder(AdType.Banner).isEmpty()) { settle(0); Thread.sleep(50) }
        settle(5000)
        activity.interstitial.performClick()
        settle(2000)
        activity.rewarded.performClick()
        settle(2000)
        server.stop(0)
    }
}
