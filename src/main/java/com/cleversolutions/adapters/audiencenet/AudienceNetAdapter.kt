/*
 * Connects the Audience Network SDK to the mediation framework. It reads placement IDs from
 * settings, applies the demo, CCPA and COPPA flags, initializes the SDK and creates one agent per
 * ad format. prepareSettings fills placementIds before initMain passes them to the SDK init call.
 * The SDK result comes back through onInitialized(InitResult) and is forwarded to the base class
 * onInitialized(Boolean, String). Each init method reads its own settings key and falls back to
 * "YOUR_PLACEMENT_ID" when the key is absent.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

class AudienceNetAdapter : MediationAdapter("Facebook"), AudienceNetworkAds.InitListener {

    /**
     * Reads the constant VERSION_NAME from the SDK's BuildConfig class by name instead of
     * returning a literal.
     */
    override fun getVersionAndVerify(): String =
        getConstValue("com.facebook.ads.BuildConfig", "VERSION_NAME")

    override val requiredVersion: String
        get() = "6.5.1"

    /**
     * A set, so a placement ID configured for two formats is sent to the SDK only once.
     */
    private val placementIds = HashSet<String>()

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // Demo mode registers only the placeholder ID and ignores the real settings.
        if (info.isDemo) {
            placementIds.add("YOUR_PLACEMENT_ID")
        } else {
            val settings = info.readSettings()
            // A missing key yields "" and is skipped, so only configured formats contribute IDs.
            settings.optString("banner_PlacementID", "").apply {
                if (isNotEmpty()) placementIds.add(this)
            }
            settings.optString("inter_PlacementID", "").apply {
                if (isNotEmpty()) placementIds.add(this)
            }
            settings.optString("reward_PlacementID", "").apply {
                if (isNotEmpty()) placementIds.add(this)
            }
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AudienceNetBannerAgent(
            info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID", null)
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AudienceNetInterstitialAgent(
            info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID", null)
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AudienceNetRewardedAgent(
            info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID", null)
        )
    }

    override fun initMain() {
        val context = contextService.context
        // Set demo mode
        if (isDemoAdMode) {
            AdSettings.setTestMode(true)
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(context)
        }
        // Set CCPA status
        when (settings.ccpaStatus) {
            1 -> {
                AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            }
            0 -> {
                // Not set, do not invoke the setDataProcessingOptions method
            }
            else -> {
                AdSettings.setDataProcessingOptions(emptyArray())
            }
        }
        // Set COPPA status
        if (settings.taggedAudience == 1) {
            AdSettings.setMixedAudience(true)
        }
        // If the SDK is already initialized, success is reported at once and placementIds is not
        // sent again.
        if (AudienceNetworkAds.isInitialized(context)) {
            onInitialized(true, "")
        } else {
            AudienceNetworkAds
                    .buildInitSettings(context)
                    .withPlacementIds(placementIds.toList())
                    .withInitListener(this)
                    .initialize()
        }
    }

    /**
     * A null result counts as a failure with the message "Internal error"; a failed result
     * forwards its own message.
     */
    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        if (result != null && result.isSuccess) onInitialized(true, "")
        else onInitialized(false, result?.message ?: "Internal error")
    }
}
