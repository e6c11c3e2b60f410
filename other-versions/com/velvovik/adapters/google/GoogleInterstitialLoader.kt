/*
 * Loads one Google interstitial per request and reports the outcome to that request's listener. A
 * success is wrapped in a GoogleInterstitialAd, and a failure is converted with toCASError before
 * it is passed on.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationLoadListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class GoogleInterstitialLoader : InterstitialAdLoadCallback(), MediationAdLoader {

    private var loadListener: MediationLoadListener? = null

    override fun loadAd(request: MediationAdRequest) {
        // Stored because the Google SDK answers later through this loader's own callbacks, which
        // need the listener at that point.
        loadListener = request.listener
        InterstitialAd.load(
            request.context,
            request.unitId,
            request.createRequest(request.getBidData()),
            this
        )
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        loadListener?.onAdLoadFailed(error.toCASError())
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        // A loaded ad that arrives with no stored listener is dropped without being reported.
        val listener = loadListener ?: return
        GoogleInterstitialAd(ad, listener.unitId).also {
            listener.onAdLoaded(it)
        }
    }
}
