/*
 * Runs each covered ad network through one shared check. Two providers of that network are cached,
 * the first holding units that fail to fill and the second units that fill. The check waits for
 * the banner and both fullscreen waterfalls, shows each ad type, and expects the filling provider,
 * labelled ok, to serve all of them. Each test then reads the network's own settings objects to
 * confirm that the consent, sale opt-out, child audience, debug and mute settings from
 * CAS.settings reached it. Before calling check, each test clears the network fields it later
 * asserts, so values left by earlier tests cannot make it pass.
 */
package com.cleversolutions

import com.adcolony.sdk.AdColony
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each network: banner, interstitial and rewarded through its stand-in, a no-fill unit handing
 * over to a filling one, and the privacy, debug and mute settings passed on.
 */
class AdaptersTest : CasTestBase() {
    @After
    fun unmute() {
        CAS.settings.mutedAdSounds = false
    }

    /**
     * Starts a waterfall of [net] with no-fill ids ahead of filling ones under [keys] (banner,
     * interstitial, rewarded) and checks that each type shows the filling unit.
     */
    private fun check(net: String, keys: String, extra: String = "", banner: String = "[0, 1]", consent: Int = 1,
                      id: (Boolean, Int) -> String = { bad, i -> "\"${if (bad) "nofill" else "ok"}$i\"" }) {
        CAS.settings.apply {
            // Consent defaults to accepted, and the AdMob test passes 2 so the denied path reaches
            // that network.
            userConsent = consent
            ccpaStatus = 1
            taggedAudience = 1
            mutedAdSounds = true
        }
        // Example: for keys "a b" with bad true and the default id, this gives {"a": "nofill0",
        // "b": "nofill1"}. Any extra text goes right after the opening brace, which is why callers
        // end it with a comma and space.
        fun ids(bad: Boolean) = "{$extra" + keys.split(" ").withIndex().joinToString { "\"${it.value}\": ${id(bad, it.index)}" } + "}"
        // Provider 0 holds the failing ids and provider 1 the filling ones. Each waterfall lists
        // both in that order unless banner overrides it.
        val manager = startWith("""{"providers": [{"net": "$net", "settings": ${ids(true)}},
            {"net": "$net", "label": "ok", "settings": ${ids(false)}}], "banner": $banner, "interstitial": [0, 1], "rewarded": [0, 1]}""")
        val view = CASBannerView(activity, manager)
        val events = Events()
        view.listener = events
        activity.setContentView(view)
        settle(5000)
        // Exactly one child means the banner view holds one ad view.
        assertEquals(1, view.childCount)
        // The identifier the assertion expects is the network name joined to the label with an
        // underscore, such as AdMob_ok.
        assertEquals("${net}_ok", events.shown?.identifier)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            // The failing provider is tried first and stays Failed, and the filling one after it
            // ends Loaded.
            assertEquals(listOf("Failed", "Loaded"), manager.getMediationStatus(type).map { it.status })
            val shown = Events()
            if (type == AdType.Interstitial) manager.showInterstitial(activity, shown)
            else manager.showRewardedAd(activity, shown)
            settle(1000)
            val want = if (type == AdType.Interstitial) listOf("shown", "closed") else listOf("shown", "complete", "closed")
            // Only the expected event names are compared, so other events do not matter, but their
            // order must match: a rewarded ad must complete before it closes.
            assertEquals(want, shown.log.filter { it in want })
            assertEquals("${net}_ok", shown.shown?.identifier)
        }
    }

    @Test
    fun adMob() {
        MobileAds.appMuted = false
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
        check("AdMob", "banner_AdUnit inter_AdUnit reward_AdUnit", consent = 2)
        val extras = AdRequest.last.getNetworkExtrasBundle(AdMobAdapter::class.java)
        // Denied consent is expected to reach AdMob as the npa extra, and the sale opt-out as rdp.
        assertEquals("1", extras.getString("npa"))
        assertEquals(1, extras.getInt("rdp"))
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertTrue(MobileAds.appMuted)
    }

    @Test
    fun adColony() {
        check("AdColony", "banner_Id inter_Id reward_Id", "\"appId\": \"app\", ")
        val options = AdColony.getAppOptions()
        // Accepted consent is expected as GDPR "1" and the sale opt-out as CCPA "0".
        assertEquals(mapOf("GDPR" to "1", "CCPA" to "0"), options.privacyConsentString)
        assertEquals(true, options.privacyFrameworkRequired["COPPA"])
        assertFalse(options.testModeEnabled)
    }

    @Test
    fun adColonyStartsOnABannerZoneAlone() {
        val manager = startWith("""{"providers": [{"net": "AdColony", "settings": {"appId": "app", "banner_Id": "ok"}}],
            "banner": [0]}""", flags = 1)
        val view = CASBannerView(activity, manager)
        activity.setContentView(view)
        settle(5000)
        assertEquals(1, view.childCount)
    }

    @Test
    fun audienceNetwork() {
        AudienceNetworkAds.initialized = false
        AdSettings.dataProcessingOptions = null
        AdSettings.mixedAudience = false
        AdSettings.testMode = false
        check("Facebook", "banner_PlacementID inter_PlacementID reward_PlacementID")
        // The sale opt-out is expected as the LDU option and the child audience as mixed audience.
        assertEquals(listOf("LDU"), AdSettings.dataProcessingOptions.toList())
        assertTrue(AdSettings.mixedAudience)
        assertFalse(AdSettings.testMode)
    }

    @Test
    fun ironSource() {
        IronSource.metaData.clear()
        IronSource.consent = null
        IronSource.adaptersDebug = false
        // One banner unit per app: the banner waterfall holds only the filling one.
        check("IronSource", "banner_Placement inter_Id reward_Id", "\"appId\": \"app\", ", "[1]")
        assertEquals(mapOf("do_not_sell" to "true", "is_child_directed" to "true"), IronSource.metaData)
        assertEquals(true, IronSource.consent)
        assertTrue(IronSource.adaptersDebug)
    }

    @Test
    fun myTarget() {
        MyTargetPrivacy.ccpaUserConsent = null
        MyTargetPrivacy.userConsent = null
        MyTargetPrivacy.userAgeRestricted = null
        MyTargetManager.debugMode = false
        // Slot ids here are numbers: 404 for every failing unit, and 1 to 3 for the filling ones.
        check("myTarget", "banner_SlotID inter_SlotID reward_SlotID") { bad, i -> if (bad) "404" else "${i + 1}" }
        assertEquals(false, MyTargetPrivacy.ccpaUserConsent)
        assertEquals(true, MyTargetPrivacy.userConsent)
        assertEquals(true, MyTargetPrivacy.userAgeRestricted)
        assertTrue(MyTargetManager.debugMode)
    }

    @Test
    fun unity() {
        // Unity's initialized flag is private, so it is cleared by reflection to let the adapter
        // start the SDK again.
        UnityAds::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        UnityAds.debugMode = false
        MetaData.committed.clear()
        check("Unity", "banner_PlacementID inter_PlacementID reward_PlacementID", "\"GameID\": \"1\", ")
        assertEquals(true, MetaData.committed["gdpr.consent"])
        // ccpaStatus 1: the user opted out of sale.
        assertEquals(false, MetaData.committed["privacy.consent"])
        assertTrue(UnityAds.debugMode)
        // Test mode stays off because startWith starts the manager with test ads disabled.
        assertFalse(UnityAds.testMode)
    }
}
