/*
 * Connects the AdColony SDK to the mediation framework for banner, interstitial and rewarded ads.
 * prepareSettings gathers the app ID and zone IDs, from fixed demo values or from the read
 * settings. initMain then passes every zone to AdColony.configure in one call, clears the sets and
 * registers the adapter as the reward listener. Interstitial and rewarded loads run through
 * AdColonyBridge, which is either wrapped by AdColonyAgent or created directly for bidding;
 * rewarded bridges are kept by zone so onReward can complete the right agent. Banners use
 * AdColonyBannerAgent, whose listener stores the filled view, and every SDK callback is matched by
 * zone ID before it reaches an agent.
 */
package com.cleversolutions.adapters.adcolony

import android.graphics.Point
import android.util.Log
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationBridge
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject

/**
 * AdColony MediationAdapter
 * Banner + Interstitial + Rewarded
 *
 * Meta-data read on initialization:
 * AC_MW - multi window enabled when "1"
 * AC_store - origin store
 * AC_gdpr - GDPR consent string
 * AC_ccpa - CCPA value, "1" gives consent string "0"
 */
class AdColonyAdapter : MediationAdapter("AdColony"), AdColonyRewardListener {

    /**
     * Interstitial and rewarded zone IDs gathered in prepareSettings; the set is emptied right
     * after configure.
     */
    private val zoneIds = HashSet<String>()
    /**
     * Kept apart from zoneIds because banner zones are still gathered when isEarlyInit makes
     * prepareSettings return early.
     */
    private val bannerZones = HashSet<String>()
    /**
     * Rewarded zone ID to bridge, read by onReward; one bridge per zone, and initRewarded refuses
     * a zone that already has one.
     */
    private val rewardBridges = LinkedHashMap<String, AdColonyBridge>()

    /**
     * When true, only banner zones are gathered and the non-bidding interstitial and rewarded
     * factories throw "Active RTB".
     */
    override var isEarlyInit = false
        private set

    override fun getVersionAndVerify(): String {
        return "4.4.1"
    }

    override val requiredVersion: String
        get() = ""

    /**
     * appID is filled only while it is still empty, so an ID set earlier wins. Blank zone values
     * are dropped rather than added as empty strings.
     */
    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        if (info.isDemo) {
            if (appID.isEmpty()) appID = "app185a7e71e1714831a49ec7"
            bannerZones += "vz785bc8d42d9c43fdaf"
            if (isEarlyInit) return
            zoneIds += "vz06e8c32a037749699e7050"
            zoneIds += "vz1fd5a8b2bf6841a0a4b826"
        } else {
            val json = info.readSettings()
            if (appID.isEmpty()) appID = json.optString("appId", "")
            val bannerZone = json.optString("banner_Id", "")
            if (bannerZone.isNotEmpty()) bannerZones += bannerZone

            if (isEarlyInit) return
            val interZone = json.optString("inter_Id", "")
            if (interZone.isNotEmpty()) zoneIds += interZone

            val rewZone = json.optString("reward_Id", "")
            if (rewZone.isNotEmpty()) zoneIds += rewZone
        }
    }

    /**
     * Adds nothing to the bidding request for this network.
     */
    override fun buildBiddingRequest(settings: JSONObject, type: AdType, result: JSONObject) {
    }

    /**
     * Banner zones alone are enough to initialize.
     */
    override fun initMain() {
        // A missing app ID or an absence of any zone ends initialization with a failure message
        // before any SDK call.
        if (appID.isEmpty()) {
            onInitialized(false, "App ID Not found")
            return
        } else if (zoneIds.isEmpty() && bannerZones.isEmpty()) {
            onInitialized(false, "Have no zones")
            return
        }

        val context = contextService.application
        val options = AdColonyAppOptions()
        options.setTestModeEnabled(isDemoAdMode)
        options.setKeepScreenOn(true)

        getMetaData("AC_MW")?.let {
            options.setMultiWindowEnabled(it == "1")
        }
        getMetaData("AC_store")?.let {
            options.setOriginStore(it)
        }
        // Meta-data AC_gdpr is passed unchanged; without it, userConsent 0 leaves GDPR unset, 1
        // gives "1" and any other value gives "0".
        val gdpr = getMetaData("AC_gdpr")
        if (gdpr == null) {
            if (settings.userConsent != 0) {
                options.setPrivacyFrameworkRequired("GDPR", true)
                options.setPrivacyConsentString("GDPR",
                    if (settings.userConsent == 1) "1" else "0")
            }
        } else {
            options.setPrivacyFrameworkRequired("GDPR", true)
            options.setPrivacyConsentString("GDPR", gdpr)
        }
        // Without meta-data, ccpaStatus 0 leaves CCPA unset, 2 gives "1" and other values "0";
        // with AC_ccpa, "1" maps to "0" and anything else to "1", as the class doc states.
        val ccpa = getMetaData("AC_ccpa")
        if (ccpa == null) {
            if (settings.ccpaStatus != 0) {
                options.setPrivacyFrameworkRequired("CCPA", true)
                options.setPrivacyConsentString("CCPA",
                    if (settings.ccpaStatus == 2) "1" else "0")
            }
        } else {
            options.setPrivacyFrameworkRequired("CCPA", true)
            options.setPrivacyConsentString("CCPA",
                if (ccpa == "1") "0" else "1")
        }
        // taggedAudience 0 leaves COPPA untouched; 1 marks it required and any other nonzero value
        // marks it not required.
        if (settings.taggedAudience != 0) {
            options.setPrivacyFrameworkRequired("COPPA",
                settings.taggedAudience == 1)
        }

        // Banner zones are configured together with the other zones
        zoneIds.addAll(bannerZones)
        // Both sets are cleared after this call, so a second initMain run would find no zones and
        // fail with "Have no zones".
        val configured = AdColony.configure(context, options, appID, *zoneIds.toTypedArray())
        zoneIds.clear()
        bannerZones.clear()
        AdColony.setRewardListener(this)
        // On success, readiness is reported later through onInitializeDelayed rather than at once.
        if (configured) onInitializeDelayed()
        else onInitialized(false, "Internal Error on Configuration")
    }

    /**
     * Returns null when data is null or holds no non-empty zoneId; optString gives "" for a
     * missing key.
     */
    override fun initInterstitialBidding(agent: MediationAgent, data: JSONObject?): MediationBridge? {
        val zone = data?.optString("zoneId")
        return if (zone.isNullOrEmpty()) null
        else AdColonyBridge(agent, zone, false)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        if (isEarlyInit) throw Exception("Active RTB")
        return AdColonyAgent(info.getString("inter_Id", "vz06e8c32a037749699e7050", null), false)
    }

    /**
     * Like the interstitial bidding path, but the bridge is also registered for rewards and
     * replaces any earlier bridge for that zone.
     */
    override fun initRewardedBidding(agent: MediationAgent, data: JSONObject?): MediationBridge? {
        val zone = data?.optString("zoneId")
        return if (zone.isNullOrEmpty()) null
        else {
            val bridge = AdColonyBridge(agent, zone, true)
            rewardBridges[zone] = bridge
            bridge
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        if (isEarlyInit) throw Exception("Active RTB")
        val id = info.getString("reward_Id", "vz1fd5a8b2bf6841a0a4b826", null)
        // A zone already claimed, by bidding or by an earlier agent, is refused because onReward
        // can reach only one bridge per zone.
        if (rewardBridges.containsKey(id)) throw Exception("Placement already exist")
        val agent = AdColonyAgent(id, true)
        rewardBridges[id] = agent.bridge
        return agent
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdColonyBannerAgent(info.getString("banner_Id", "vz785bc8d42d9c43fdaf", null))
    }

    /**
     * Only a successful reward is posted through CASHandler to the agent of the matching bridge; a
     * zone with no registered bridge is ignored.
     */
    override fun onReward(reward: AdColonyReward?) {
        if (reward == null) {
            Log.e("CAS", "AdColony rewarded callback received with NULL identifier")
            return
        }
        val zone = reward.zoneID
        if (reward.success()) {
            CASHandler.post {
                rewardBridges[zone]?.apply {
                    agent.onAdCompleted()
                }
            }
        } else Log.w("CAS", "AdColony rewarded callback received are not success")
    }

    /**
     * Listener and loader for a single zone; callbacks that carry another zone, or a null ad, are
     * ignored.
     */
    private class AdColonyBridge(
        val agent: MediationAgent,
        val zoneId: String,
        val rewarded: Boolean
    ) : AdColonyInterstitialListener(), MediationBridge {

        /**
         * Set only by a fill that passed the rewarded check; showAd dereferences it with !!.
         */
        var interstitial: AdColonyInterstitial? = null
            private set

        override fun requestAd(adMarkup: String?) {
            // A false result means the request was not sent, so it is reported as a load failure
            // at once.
            if (!AdColony.requestInterstitial(zoneId, this))
                agent.onAdFailedToLoad(
                    "Failed request. Look at AdColony console for details.")
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (zoneId == ad?.zoneID) agent.onAdClosed()
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            // An expiring ad is reported to the agent as a load failure.
            if (zoneId == ad?.zoneID) agent.onAdFailedToLoad(
                "Content expiring", 1f
            )
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (zoneId != ad?.zoneID) return
            // A rewarded bridge rejects a zone that the SDK reports as non-rewarded; a zone the
            // SDK returns as null is accepted.
            if (rewarded) {
                val zone = AdColony.getZone(zoneId)
                if (zone != null && !zone.isRewarded) {
                    agent.onAdFailedToLoad("Zone used for rewarded video is not a rewarded video zone",
                        600f)
                    return
                }
            }
            interstitial = ad
            agent.onAdLoaded()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zoneId == zone?.zoneID) agent.onAdFailedToLoad(
                "No Fill"
            )
        }

        override fun showAd() {
            // Throws when no ad was filled (null interstitial) or when show returns false.
            if (!interstitial!!.show()) throw Exception(
                "Show failed. Look at AdColony console for details."
            )
        }

        /**
         * Can run repeatedly; once the field is null, destroy is skipped.
         */
        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (zoneId == ad?.zoneID) agent.onAdClicked()
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (zoneId == ad?.zoneID) agent.onAdShown()
        }

        /**
         * Clicks are reported from onLeftApplication instead.
         */
        override fun onClicked(ad: AdColonyInterstitial?) {}
    }

    /**
     * Agent for the non-bidding path; it owns a bridge that points back to itself and forwards
     * request, show and dispose to it.
     */
    private class AdColonyAgent(
        zone: String,
        rewarded: Boolean
    ) : MediationAgent() {
        val bridge = AdColonyBridge(this, zone, rewarded)

        override fun disposeAd() {
            super.disposeAd()
            bridge.disposeAd()
        }

        override fun isAdCached(): Boolean {
            // Cached only when the base agent agrees and the bridge holds a filled interstitial.
            return super.isAdCached() && bridge.interstitial != null
        }

        override fun isAdReady(): Boolean {
            // Additionally requires a network connection.
            return super.isAdReady() && CASHandler.isNetworkConnected()
        }

        override fun requestAd() {
            bridge.requestAd(null)
        }

        override fun showAd() {
            bridge.showAd()
        }

        override fun getVersionInfo(): String = "4.4.1"
    }

    private class AdColonyBannerAgent(
        private val zoneId: String
    ) : MediationBannerAgent() {

        private var adView: AdColonyAdView? = null
        private val listener = AdColonyBannerListener(this)

        override fun requestAd() {
            // When the size is unchanged and a previous index exists, the old match is reused;
            // otherwise a negative findClosestSize result stops the request silently.
            // loadedSizeIndex is read as a position in this point list, e.g. 0 for 320x50 maps to
            // BANNER below.
            val sizeMatched = loadedSize == size && loadedSizeIndex >= 0
            if (!sizeMatched && findClosestSize(
                    Point(320, 50), Point(728, 90), Point(300, 250), Point(160, 600)
                ) < 0
            ) return
            // A view that is already ready is reported as loaded without a new request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            val size = when (loadedSizeIndex) {
                0 -> AdColonyAdSize.BANNER
                1 -> AdColonyAdSize.LEADERBOARD
                2 -> AdColonyAdSize.MEDIUM_RECTANGLE
                3 -> AdColonyAdSize.SKYSCRAPER
                else -> {
                    onAdWrongSize()
                    return
                }
            }
            // The old view is destroyed and cleared first, so only the listener's next fill sets a
            // view.
            destroyMainThread(getView())
            setView(null)
            // On a false result the failure is reported, yet super.requestAd still runs.
            if (!AdColony.requestAdView(zoneId, listener, size)) onAdFailedToLoad("Failed request")
            super.requestAd()
        }

        override fun showAd() {
            // getView()!! throws if an adaptive banner is shown without a loaded view.
            if (loadedSize.isAdaptive) {
                // Restore the layout size the view had before showing an adaptive banner
                val view = getView()!!
                // The params held before super.showAd are kept so that their width and height can
                // be copied onto the params the view has afterwards.
                val layout = view.layoutParams
                super.showAd()
                val layoutParams = view.layoutParams
                layoutParams.height = layout.height
                layoutParams.width = layout.width
                view.layoutParams = layoutParams
            } else super.showAd()
        }

        override fun getView(): AdColonyAdView? {
            return adView
        }

        fun setView(view: AdColonyAdView?) {
            adView = view
        }

        fun getZone(): String {
            return zoneId
        }

        /**
         * Destroys the SDK view after the base class has handled it; other view types are left to
         * the base class.
         */
        override fun onDestroyMainThread(view: Any) {
            super.onDestroyMainThread(view)
            if (view is AdColonyAdView) view.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(getView())
            setView(null)
        }

        /**
         * Each refresh drops the current view, so the following request must load a new one.
         */
        override fun onRefreshed(): Float {
            disposeAd()
            return super.onRefreshed()
        }

        override fun getVersionInfo(): String = "4.4.1"
    }

    /**
     * Forwards banner callbacks to its agent only when the zone matches the agent's zone.
     */
    private class AdColonyBannerListener(
        private val agent: AdColonyBannerAgent
    ) : AdColonyAdViewListener() {

        override fun onRequestFilled(ad: AdColonyAdView?) {
            if (ad == null) return
            if (agent.getZone() == ad.zoneId) {
                // The previous view is detached before the new one is stored and reported.
                agent.detachView()
                agent.setView(ad)
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.getZone() == zone?.zoneID)
                agent.onAdFailedToLoad("No Fill")
        }

        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.getZone() == ad?.zoneId) agent.onAdClicked()
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.getZone() == ad?.zoneId) agent.onAdShown()
        }

        /**
         * Clicks are reported from onLeftApplication; close events are not forwarded.
         */
        override fun onClicked(ad: AdColonyAdView?) {}
        override fun onClosed(ad: AdColonyAdView?) {}
    }

}
