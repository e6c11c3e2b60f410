/*
 * Wraps an Audience Network RewardedVideoAd as a mediation agent. requestAd defers to
 * requestMainThread, onRequestMainThread builds and loads the SDK ad, and SDK callbacks map onto
 * base class events. The impression callback reports the ad as shown, and video completion reports
 * onAdCompleted. The rewardedVideoAd field is destroyed and cleared on dispose, on load error and
 * on close.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class AudienceNetRewardedAgent(
    private val placement: String
) : MediationAgent(), RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd? = null

    override fun getVersionInfo(): String = "6.5.1"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
    }

    override fun isAdCached(): Boolean {
        // Cached also requires an SDK object, so a field cleared after an error or a close reads
        // as not cached.
        return super.isAdCached() && rewardedVideoAd != null
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        return rewardedVideoAd?.run {
            // Ready only when the load has finished and the SDK has not invalidated the ad.
            isAdLoaded && !isAdInvalidated
        } ?: false
    }

    override fun onRequestMainThread() {
        val activity = findActivity()
        rewardedVideoAd = RewardedVideoAd(activity, placement).apply {
            loadAd(
                buildLoadAdConfig()
                    .withAdListener(this@AudienceNetRewardedAgent)
                    .build()
            )
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a loaded ad; the !! throws if an error or a close has cleared the field.
        rewardedVideoAd!!.show()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        // For this format, the impression callback is the shown signal.
        onAdShown()
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onError(ad: Ad?, error: AdError?) {
        // Clearing the field makes isAdCached and isAdReady false until a new request.
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        if (error == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            onAdFailedToLoad("${error.errorMessage} Code ${error.errorCode}", 180.0f)
        }
    }

    override fun onRewardedVideoCompleted() {
        // Completion of the video, not closing it, triggers onAdCompleted.
        onAdCompleted()
    }

    override fun onRewardedVideoClosed() {
        // Destroyed and cleared before onAdClosed, so the closed ad no longer reads as cached or
        // ready.
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        onAdClosed()
    }

    override fun onDestroyMainThread(target: Any) {
        // The as? cast skips destroy for targets that are not a RewardedVideoAd.
        super.onDestroyMainThread(target)
        (target as? RewardedVideoAd)?.destroy()
    }
}
