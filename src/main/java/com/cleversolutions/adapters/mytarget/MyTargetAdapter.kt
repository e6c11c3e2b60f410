/*
 * Connects the myTarget SDK to the mediation framework. initMain passes debug mode and the CCPA,
 * GDPR and age-restriction flags to MyTargetPrivacy before starting the SDK, then reports success
 * at once without waiting for an SDK callback. The init* methods build one agent per ad format
 * from slot IDs read out of the mediation info.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

    init {
        MyTargetManager()
    }

    override fun getVersionAndVerify(): String {
        return getConstValue("com.my.target.common.MyTargetVersion", "VERSION")
    }

    override val requiredVersion: String
        get() = "5.13.0"

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        // CCPA
        var consentStatus = getMetaData("MT_ccpa")
        // A value stored under "MT_ccpa" takes priority over settings, and only "0" gives consent.
        if (consentStatus != null)
            MyTargetPrivacy.setCcpaUserConsent(consentStatus == "0")
        else if (settings.ccpaStatus != 0)
            // A ccpaStatus of 0 leaves the SDK flag untouched, 2 gives consent, and any other
            // nonzero value withholds it.
            MyTargetPrivacy.setCcpaUserConsent(settings.ccpaStatus == 2)
        // GDPR
        consentStatus = getMetaData("MT_gdpr")
        if (consentStatus != null)
            // Only "1" under "MT_gdpr" grants consent. settings.userConsent is used only when that
            // key is absent, and a value of 0 there changes nothing.
            MyTargetPrivacy.setUserConsent(consentStatus == "1")
        else if (settings.userConsent != 0)
            MyTargetPrivacy.setUserConsent(settings.userConsent == 1)
        if (settings.taggedAudience != 0)
            // A value of 0 skips the call, 1 marks the user age-restricted, and any other value
            // clears the flag.
            MyTargetPrivacy.setUserAgeRestricted(settings.taggedAudience == 1)
        MyTargetManager.initSdk(contextService.context)
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        MyTargetManager.setDebugMode(enabled)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent? {
        if (info.isDemo)
            return MyTargetBannerAgent(7250, 81624, 64525, 794557)
        val settings = info.readSettings()
        // Any slot key missing from the settings object yields 0.
        return MyTargetBannerAgent(settings.optInt("banner_SlotID", 0),
                settings.optInt("banner_LeadID", 0),
                settings.optInt("banner_MrecID", 0),
                settings.optInt("banner_AdaptID", 0))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent? {
        return MyTargetInterstitialAgent(info.getInt("inter_SlotID", 10138, null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent? {
        return MyTargetRewardedAgent(info.getInt("reward_SlotID", 45101, null))
    }

}
