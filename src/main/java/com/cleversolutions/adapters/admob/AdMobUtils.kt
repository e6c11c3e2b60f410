/*
 * Builds AdMob ad requests and banner sizes for the adapter's agents, with public createAdRequest
 * and toAdSize delegating to private builders that apply privacy extras, location and size
 * mapping.
 */
package com.cleversolutions.adapters.admob

import android.os.Bundle

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize

object AdMobUtils {

    fun createAdRequest(agent: MediationAgent): AdRequest {
        return buildAdRequest(agent)
    }

    fun toAdSize(size: com.cleversolutions.ads.AdSize, service: ContextService): AdSize {
        return createAdSize(size, service)
    }

    /**
     * AM_gdpr null falls back to userConsent, where 2 adds npa=1, "0" adds npa=1, and any other
     * value adds nothing. AM_ccpa "0" adds nothing, null falls back to ccpaStatus, where 1 adds
     * rdp=1, and any other value adds rdp=1.
     */
    private fun buildAdRequest(agent: MediationAgent): AdRequest {
        val builder = AdRequest.Builder()
        val extras = Bundle()
        when (agent.getMetaData("AM_gdpr")) {
            null -> // Use Settings flag
                if (agent.adSettings.userConsent == 2) {
                    extras.putString("npa", "1")
                }
            "0" -> // Flag is denied
                extras.putString("npa", "1")
        }
        when (agent.getMetaData("AM_ccpa")) {
            "0" -> {
                // No Opt
            }
            null -> // Use Settings flag
                when (agent.adSettings.ccpaStatus) {
                    1 -> extras.putInt("rdp", 1)
                }
            else -> {
                // Opt Out Sale: User's choice to opt out not to sell their personal information.
                extras.putInt("rdp", 1)
            }
        }
        builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)

        // Location is set only when the targeting options provide one.
        CAS.targetingOptions.location?.let {
            builder.setLocation(it)
        }
        return builder.build()
    }

    /**
     * Equality with BANNER is tested before isAdaptive, so BANNER always maps to the fixed size.
     * Adaptive sizes use size.width in the current orientation, and unmatched sizes fall back to
     * BANNER.
     */
    private fun createAdSize(size: com.cleversolutions.ads.AdSize, service: ContextService): AdSize {
        return when {
            size == com.cleversolutions.ads.AdSize.BANNER -> AdSize.BANNER
            size.isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                service.context,
                size.width
            )
            size == com.cleversolutions.ads.AdSize.LEADERBOARD -> AdSize.LEADERBOARD
            size == com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }
    }

}
