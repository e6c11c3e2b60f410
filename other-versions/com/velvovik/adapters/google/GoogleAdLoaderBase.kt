/*
 * Shared Google listener for loaders, working in one of two phases. While a request is stored,
 * load failures go to that request. After setCurrentAd, the request is cleared and click,
 * impression, revenue and failure events go to the current ad instead.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

internal abstract class GoogleAdLoaderBase : AdListener(), OnPaidEventListener, MediationAdLoader {

    private var request: MediationAdRequest? = null
    private var currentAd: MediationAd? = null

    fun getRequest(): MediationAdRequest? = request

    fun setCurrentAd(ad: MediationAd) {
        currentAd = ad
        request = null
    }

    fun setRequest(request: MediationAdRequest?) {
        this.request = request
    }

    final override fun onAdClicked() {
        val ad = currentAd ?: return
        ad.getListener()?.onAdClicked(ad)
    }

    final override fun onAdFailedToLoad(error: LoadAdError) {
        // The request is cleared before reporting, so a second failure callback cannot reach it
        // again and falls to the current-ad branch.
        request?.also {
            request = null
            it.onAdLoadFailed(error.toCASError())
        } ?: run {
            // With neither a request nor an ad, the error is dropped.
            val ad = currentAd ?: return
            ad.getListener()?.onAdFailed(ad, error.toCASError())
        }
    }

    final override fun onAdImpression() {
        val ad = currentAd ?: return
        ad.trackImpression()
    }

    final override fun onPaidEvent(value: AdValue) {
        val ad = currentAd ?: return
        ad.notePaid(value)
        ad.getListener()?.onAdRevenuePaid(ad)
    }
}
