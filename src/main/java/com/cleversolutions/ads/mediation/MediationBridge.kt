package com.cleversolutions.ads.mediation

/**
 * Loads and shows a network's ad for an agent.
 */
interface MediationBridge {
    fun requestAd(adMarkup: String?)
    fun showAd()
    fun disposeAd()
}
