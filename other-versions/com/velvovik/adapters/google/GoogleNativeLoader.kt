/*
 * Requests Google native ads through an AdLoader in which this loader fills every listener role.
 * The option builders are filled from whichever request interfaces the request implements. Success
 * comes back through onNativeAdLoaded, while failures, clicks, impressions and revenue go through
 * GoogleAdLoaderBase.
 */
package com.velvovik.adapters.google

import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationImageCountRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal class GoogleNativeLoader : GoogleAdLoaderBase(), NativeAd.OnNativeAdLoadedListener {

    override fun loadAd(request: MediationAdRequest) {
        // Stored before loading so that onNativeAdLoaded and the base's failure handler can find
        // it.
        setRequest(request)
        val adOptions = NativeAdOptions.Builder()
        val videoOptions = VideoOptions.Builder()
        if (request is MediationNativeAdRequest) {
            adOptions.setAdChoicesPlacement(request.adChoicesPlacement)
            videoOptions.setStartMuted(request.isStartMuted)
        }
        if (request is MediationImageCountRequest) {
            // Multiple images are requested when 2 or more are asked for.
            adOptions.setRequestMultipleImages(request.imageCount >= 2)
        }
        val loader = AdLoader.Builder(request.context, request.unitId)
            .withNativeAdOptions(adOptions.setVideoOptions(videoOptions.build()).build())
            .forNativeAd(this)
            .withAdListener(this)
            .build()
        loader.loadAd(request.createRequest(request.getBidData()))
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        val request = getRequest() ?: return
        val listener = request.nativeRequest ?: return
        GoogleNativeAd(nativeAd, listener.unitId).also {
            // setCurrentAd also clears the stored request, so later failures reach the ad's
            // listener rather than the request.
            setCurrentAd(it)
            listener.onAdLoaded(it)
        }
    }
}
