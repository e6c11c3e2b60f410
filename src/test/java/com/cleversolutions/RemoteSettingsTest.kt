/*
 * Checks settings fetched from a local HTTP server whose URL replaces CAS.settings.settingsUrl.
 * The server records each query string, and await polls until a condition holds. One test checks
 * the request, the init result and the reuse of the fetched settings once the server is stopped.
 * Another checks the fallback when the server answers 404. A third checks how bad provider entries
 * and timing keys in settings are handled.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class RemoteSettingsTest : CasTestBase() {
    /**
     * Written from the server's thread and read from the test thread.
     */
    private val queries = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private fun serve(code: Int, body: String = "") {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                queries += it.requestURI.query
                val bytes = body.toByteArray()
                // With HttpServer a length of -1 means no response body, so 404 replies send none.
                it.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                it.responseBody.use { out -> out.write(bytes) }
            }
            start()
            // Port 0 bound a free port; the URL uses the one actually given.
            CAS.settings.settingsUrl = "http://127.0.0.1:${address.port}/s"
        }
    }

    // The remote load runs on the library's IO thread.
    private fun await(done: () -> Boolean) {
        // Up to 200 rounds of settle plus a 25 ms sleep, so at least 5 seconds of sleeping. It
        // returns without failing, which leaves the assertions after it to catch a timeout.
        repeat(200) {
            settle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun remoteSettingsStartTheManagerAndAreCached() {
        serve(200, """{"providers": [{"net": "Unity", "settings": {"GameID": "1", "inter_PlacementID": "i"}}], "interstitial": [0]}""")
        val manager = start("remote", 2, testAds = false)
        await { initResults.isNotEmpty() }
        // The request carries the manager ID and the flags as query parameters.
        assertEquals(listOf("id=remote&flags=2"), queries)
        assertEquals(listOf(true), initResults)
        assertEquals(listOf("Unity"), manager.getMediationOrder(AdType.Interstitial).map { it.net })
        settle(5000)
        assertTrue(manager.isAdReady(AdType.Interstitial))

        // With the server stopped, the second start still initializes with Unity, so the first
        // answer's settings were kept.
        server!!.stop(0)
        val again = start("remote", 2, testAds = false)
        settle()
        assertEquals(listOf(true, true), initResults)
        assertEquals(listOf("Unity"), again.getMediationOrder(AdType.Interstitial).map { it.net })
    }

    @Test
    fun noAnswerFallsBackAfterTenSeconds() {
        serve(404)
        val manager = start("remote", 7, testAds = false)
        // Flags changed while the settings are pending survive their arrival.
        manager.setEnabled(AdType.Banner, false)
        await { queries.isNotEmpty() }
        // After a 404, init waits: nothing is reported at 9.5 s, and one success comes within a
        // further second.
        settle(9500)
        assertEquals(listOf<Boolean>(), initResults)
        settle(1000)
        assertEquals(listOf(true), initResults)
        // Flags 7 enabled Banner, but the earlier setEnabled(false) is kept; Interstitial stays
        // on.
        assertEquals(listOf(false, true), listOf(AdType.Banner, AdType.Interstitial).map { manager.isEnabled(it) })
    }

    @Test
    fun settingsRules() {
        CAS.settings.interstitialInterval = 7
        val manager = startWith("""{"providers": [{"net": "Unity", "settings": {"GameID": "1", "inter_PlacementID": "i"}}, null,
            {"net": "AdMob", "label": "b", "settings": {"inter_AdUnit": "u"}}], "interstitial": [2, 1, 9, null, 0],
            "banner_refresh": 4, "inter_delay": 0}""", "a", 2)
        settle()
        assertEquals(listOf("AdMob_b", "Unity"), manager.getMediationOrder(AdType.Interstitial).map { it.identifier })
        // A banner_refresh of 4 becomes 30, while 5 below is kept as given.
        assertEquals(30, CAS.settings.bannerRefreshInterval)
        assertEquals(0, CAS.settings.interstitialInterval)

        CAS.settings.interstitialInterval = 7
        startWith("""{"banner_refresh": 5}""", "b")
        settle()
        assertEquals(5, CAS.settings.bannerRefreshInterval)
        // Without inter_delay, the interval already set stays at 7.
        assertEquals(7, CAS.settings.interstitialInterval)
    }
}
