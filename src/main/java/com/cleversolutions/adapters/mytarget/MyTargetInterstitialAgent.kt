package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd

class MyTargetInterstitialAgent(
    private val slotId: Int
) : MediationAgent(), InterstitialAd.InterstitialAdListener {

    private var ad: InterstitialAd? = null

    override fun getVersionInfo(): String = "5.13.0"

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Each load builds a new ad on the current activity, which show() opens from. The old
        // one is destroyed so its late callbacks never reach this agent.
        ad?.destroy()
        ad = InterstitialAd(slotId, findActivity()).also {
            it.setListener(this)
            it.load()
        }
    }

    override fun showAd() {
        // Precondition: a load must have succeeded. A null ad throws here.
        ad!!.show()
    }

    override fun onLoad(ad: InterstitialAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        destroyMainThread(this.ad)
        this.ad = null
        onAdFailedToLoad("No Fill")
    }

    override fun onClick(ad: InterstitialAd) {
        onAdClicked()
    }

    override fun onDisplay(ad: InterstitialAd) {
        onAdShown()
    }

    override fun onVideoCompleted(ad: InterstitialAd) {
    }

    override fun onDismiss(ad: InterstitialAd) {
        // The ad is single-use: it is destroyed before onAdClosed.
        destroyMainThread(this.ad)
        this.ad = null
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(ad)
        ad = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InterstitialAd)?.destroy()
    }
}
