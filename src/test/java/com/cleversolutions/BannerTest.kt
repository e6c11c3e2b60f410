/*
 * Exercises banner views against a one-unit Unity banner waterfall built from cached settings. The
 * tests cover the size taken from layout XML, gravity, timed refresh, resizing and hiding,
 * handover between two views, renewal of an adaptive size after rotation, and the built-in
 * last-page banner. Time is driven through settle, so refresh and reload timing runs on the
 * shadowed clock.
 */
package com.cleversolutions

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class BannerTest : CasTestBase() {
    /**
     * One Unity banner unit makes up the whole waterfall, so every new ad comes from it.
     */
    private fun unity() = startWith("""{"providers": [{"net": "Unity", "settings": {"GameID": "1", "banner_PlacementID": "b"}}],
        "banner": [0]}""", flags = 1)

    /**
     * Width of the ad view inside the container, used to tell which size it was laid out at.
     */
    private fun width(view: ViewGroup) = view.getChildAt(0).layoutParams.width

    @Test
    fun layoutBannerShowsRefreshesResizesAndHides() {
        // A 10 second interval lets the refresh below happen within a single settle.
        CAS.settings.setBannerInterval(10)
        val manager = unity()
        // The leaderboard size given in the XML attribute must reach the manager.
        val view = CASBannerView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "leaderboard").build())
        val events = Events()
        view.listener = events
        activity.setContentView(view)
        settle(3000)
        assertEquals(AdSize.LEADERBOARD, manager.bannerSize)
        val ad = view.getChildAt(0)
        assertTrue(ad is BannerView)
        assertEquals(AdSize.LEADERBOARD.widthPixels(activity), width(view))
        assertEquals(listOf("shown"), events.log)
        view.position = AdPosition.BottomCenter
        // As the assertion shows, setting Undefined after BottomCenter keeps the earlier gravity.
        view.position = AdPosition.Undefined
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, view.gravity)
        // The banner interval uses the shown ad up and shows a new one.
        settle(10000)
        assertNotSame(ad, view.getChildAt(0))
        assertEquals(listOf("shown", "shown"), events.log)
        // A size change brings a new ad laid out at banner width.
        view.size = AdSize.BANNER
        settle(1000)
        assertEquals(AdSize.BANNER.widthPixels(activity), width(view))
        manager.hideBanner()
        settle(100)
        assertEquals(0, view.childCount)
        // A later waterfall pass leaves it hidden.
        manager.onPause()
        manager.onResume()
        settle(1000)
        assertEquals(0, view.childCount)
    }

    @Test
    fun hidingOrDetachingTheViewReleasesTheBanner() {
        val manager = unity()
        val root = LinearLayout(activity)
        activity.setContentView(root)
        val first = CASBannerView(activity, manager)
        root.addView(first)
        settle(3000)
        // Going GONE releases the ad from the view, and becoming visible again reattaches it.
        first.visibility = View.GONE
        settle(100)
        assertEquals(0, first.childCount)
        first.visibility = View.VISIBLE
        settle(100)
        assertEquals(1, first.childCount)
        // Hidden and shown again at once: the release comes before the new attach.
        first.visibility = View.GONE
        first.visibility = View.VISIBLE
        settle(100)
        assertEquals(1, first.childCount)
        // A second view takes the banner over; the first one leaving must not disturb it.
        val second = CASBannerView(activity, manager)
        val events = Events()
        second.listener = events
        root.addView(second)
        settle(100)
        assertEquals(listOf(0, 1), listOf(first.childCount, second.childCount))
        root.removeView(first)
        // Thirty seconds covers one default refresh interval, so the second view logs its first
        // show and then a refreshed one.
        settle(30000)
        assertEquals(1, second.childCount)
        assertEquals(listOf("shown", "shown"), events.log)
        root.removeView(second)
        settle(100)
        assertEquals(0, second.childCount)
    }

    @Test
    fun adaptiveSizeIsRenewedAfterRotation() {
        val manager = unity()
        val view = CASBannerView(activity, manager)
        view.size = AdSize.getAdaptiveBannerInScreen(activity)
        activity.setContentView(view)
        settle(3000)
        assertEquals(1, view.childCount)
        // The landscape qualifier changes the adaptive size, so the old ad is removed at once and
        // a new one loads at the new width.
        RuntimeEnvironment.setQualifiers("+land")
        view.dispatchConfigurationChanged(activity.resources.configuration)
        settle(100)
        assertEquals(0, view.childCount)
        settle(1500)
        val landscape = AdSize.getAdaptiveBannerInScreen(activity)
        assertEquals(landscape, manager.bannerSize)
        assertEquals(landscape.widthPixels(activity), width(view))
    }

    @Test
    fun lastPageBannerShowsTheContent() {
        // Settings with no providers leave the banner waterfall empty, so the last-page network
        // serves it once content is set and banners are enabled.
        val manager = startWith("{}", flags = 0)
        manager.lastPageAdContent = LastPageAdContent("Last page", "text", "https://example.com", "", "")
        manager.setEnabled(AdType.Banner, true)
        val view = CASBannerView(activity)
        activity.setContentView(view)
        settle(1000)
        // The first text in the content layout is the headline.
        assertEquals("Last page", ((view.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text)
    }
}
