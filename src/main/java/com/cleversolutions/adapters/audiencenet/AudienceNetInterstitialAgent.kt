/*
 * Wraps an Audience Network InterstitialAd as a mediation agent. requestAd defers to
 * requestMainThread, and onRequestMainThread creates and loads the SDK ad with this object as
 * listener. Readiness goes through checkAdReadyMainThread, backed by isAdReadyMainThread. The
 * interstitialAd field is destroyed and cleared on dispose, on load error and on dismissal, so the
 * next request creates a new SDK object.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class AudienceNetInterstitialAgent(
    private val placement: String
) : MediationAgent(), InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun getVersionInfo(): String = "6.5.1"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun isAdReady(): Boolean {
        // Both the base state and the SDK object must report the ad as ready.
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        return interstitialAd?.run {
            // A null ad, an unfinished load or an invalidated ad all count as not ready.
            isAdLoaded && !isAdInvalidated
        } ?: false
    }

    override fun onRequestMainThread() {
        val activity = findActivity()
        interstitialAd = InterstitialAd(activity, placement).apply {
            loadAd(buildLoadAdConfig()
                .withAdListener(this@AudienceNetInterstitialAgent)
                .build())
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a loaded ad; the !! throws if an error or a dismissal has cleared the field.
        interstitialAd!!.show()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    /**
     * The shown event is reported from onInterstitialDisplayed, so this callback does nothing.
     */
    override fun onLoggingImpression(ad: Ad?) {

    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onError(ad: Ad?, error: AdError?) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        if (error == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            onAdFailedToLoad("${error.errorMessage} Code ${error.errorCode}", 180.0f)
        }
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        onAdShown()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        // Cleared before onAdClosed, so isAdReadyMainThread returns false for the closed ad.
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InterstitialAd)?.destroy()
    }
}
