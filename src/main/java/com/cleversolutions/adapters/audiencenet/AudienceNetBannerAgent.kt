/*
 * Loads and holds one Audience Network AdView for the mediation banner slot. requestAd first picks
 * a height of 50, 90 or 250 for the requested width. It then reuses or builds the AdView for that
 * height and starts a load with this object as listener. SDK callbacks map onto the base class
 * load, click and failure events. disposeAd and onError both pass the view to destroyMainThread,
 * and the onDestroyMainThread override calls the SDK destroy.
 */
package com.cleversolutions.adapters.audiencenet

import android.graphics.Point
import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class AudienceNetBannerAgent(
    private val placement: String
) : MediationBannerAgent(), AdListener {

    private var adView: AdView? = null

    override fun getVersionInfo(): String = "6.5.1"

    override fun disposeAd() {
        super.disposeAd()
        // Reset to -1 so the next requestAd selects a size again.
        loadedSizeIndex = -1
        destroyMainThread(adView)
        adView = null
    }

    override fun getView(): View? = adView

    override fun isAdReady(): Boolean {
        // False when adView is null, and also when the SDK has invalidated the loaded ad.
        return super.isAdReady() && adView?.isAdInvalidated == false
    }

    override fun requestAd() {
        // The size is recomputed when the requested size changed or none has been selected yet. A
        // negative result from findClosestSize means no candidate fits, and requestAd returns
        // without loading.
        if (loadedSize != size || loadedSizeIndex < 0) {
            if (findClosestSize(
                    Point(size.width, 50),
                    Point(size.width, 90),
                    Point(size.width, 250)
                ) < 0
            ) return
        }
        // Check if ad is already loaded and add valid
        if (isAdReady()) {
            onAdLoaded()
            return
        }
        var adView = this.adView
        if (adView == null) {
            // The index order matches the candidates above: for example, index 1 (the 90-high
            // candidate) builds BANNER_HEIGHT_90. An existing adView is kept with the size it was
            // built with.
            adView = AdView(
                context,
                placement,
                when (loadedSizeIndex) {
                    0 -> AdSize.BANNER_HEIGHT_50
                    1 -> AdSize.BANNER_HEIGHT_90
                    2 -> AdSize.RECTANGLE_HEIGHT_250
                    else -> {
                        // Any index outside 0..2 reports a wrong size and skips the load.
                        onAdWrongSize()
                        return
                    }
                }
            )
            this.adView = adView
        }

        adView.loadAd(
            adView.buildLoadAdConfig()
                .withAdListener(this)
                .build()
        )
        super.requestAd()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    /**
     * Impressions are not forwarded to the base class.
     */
    override fun onLoggingImpression(ad: Ad?) {

    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onError(ad: Ad?, e: AdError?) {
        // The failed view is destroyed and cleared so the next request builds a new one.
        destroyMainThread(adView)
        adView = null
        if (e == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            // Includes the SDK error code in the message; the 180.0f argument is passed only when
            // an error object exists.
            onAdFailedToLoad("${e.errorMessage} Code ${e.errorCode}", 180.0f)
        }
    }

    override fun onDestroyMainThread(target: Any) {
        // The as? cast skips destroy for targets that are not an AdView.
        super.onDestroyMainThread(target)
        (target as? AdView)?.destroy()
    }
}
