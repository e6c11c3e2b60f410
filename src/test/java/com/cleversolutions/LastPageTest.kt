/*
 * Checks ads built from LastPageAdContent that the app supplies, with no providers in the
 * settings. With flags 6, both interstitial and rewarded ads open a dialog. A click on that dialog
 * starts an activity for the content's URL, and dismissing it ends the log with closed.
 */
package com.cleversolutions

import android.view.ViewGroup
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LastPageTest : CasTestBase() {
    @Test
    fun lastPageShowsTheAppsContentWithoutAWaterfall() {
        CAS.settings.loadingMode = 5
        val manager = startWith("{}", flags = 6)
        val content = LastPageAdContent("Sale", "Today only", "https://app.example/sale", "", "")
        manager.lastPageAdContent = content
        // This second content, with empty text and URL, leaves the first in place, as assertSame
        // checks.
        manager.lastPageAdContent = LastPageAdContent("Sale", "", "", "", "")
        assertSame(content, manager.lastPageAdContent)
        manager.loadInterstitial()
        manager.loadRewardedAd()
        settle()
        // Pairs each type with the tail its log must end with; only the rewarded one reports
        // complete before closed.
        for ((type, end) in listOf(AdType.Interstitial to listOf("closed"), AdType.Rewarded to listOf("complete", "closed"))) {
            val events = Events()
            if (type == AdType.Interstitial) manager.showInterstitial(activity, events) else manager.showRewardedAd(activity, events)
            settle()
            val dialog = ShadowDialog.getLatestDialog()
            // Clicks the first child of the dialog's content view, which must start an activity
            // for the content's URL.
            dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
            assertEquals("https://app.example/sale", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
            // Dismissing the dialog is what produces the closed callback asserted below.
            dialog.dismiss()
            settle()
            assertEquals(listOf("shown", "clicked") + end, events.log)
            assertEquals("LastPage", events.shown!!.network)
        }
    }
}
