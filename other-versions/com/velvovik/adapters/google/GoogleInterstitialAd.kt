/*
 * Wraps a loaded Google interstitial so the mediation layer can show and destroy it. The
 * constructor copies the unit id and the Google response id into the base. show() attaches one
 * callback object as both the full-screen and the paid-event listener before presenting, and
 * destroy() detaches it again.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationInterstitialAd
import com.velvovik.mediation.api.MediationListener
import com.google.android.gms.ads.interstitial.InterstitialAd

internal class GoogleInterstitialAd(
    private val interstitialAd: InterstitialAd,
    unitId: String
) : MediationAdBase(), MediationInterstitialAd {

    init {
        setUnitId(unitId)
        setExpireTimeout(if (isExtendedTimeout) 30 else 0)
        setResponseId(interstitialAd.responseInfo.responseId)
    }

    override fun destroy() {
        super.destroy()
        interstitialAd.fullScreenContentCallback = null
        interstitialAd.onPaidEventListener = null
    }

    override fun show(listener: MediationListener) {
        // Without an activity from the listener, nothing is shown and no callback is attached.
        val activity = listener.getActivity(this) ?: return
        val callback = GoogleFullScreenCallback(listener, this)
        interstitialAd.fullScreenContentCallback = callback
        interstitialAd.onPaidEventListener = callback
        interstitialAd.isImmersiveMode = true
        interstitialAd.show(activity)
    }
}
