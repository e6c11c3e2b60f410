package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

class MyTargetRewardedAgent(
    private val slotId: Int
) : MediationAgent(), RewardedAd.RewardedAdListener {

    private var ad: RewardedAd? = null

    override fun getVersionInfo(): String = "5.13.0"

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Each load builds a new ad on the current activity, which show() opens from. The old
        // one is destroyed so its late callbacks never reach this agent.
        ad?.destroy()
        ad = RewardedAd(slotId, findActivity()).also {
            it.setListener(this)
            it.load()
        }
    }

    override fun showAd() {
        // Precondition: a load must have succeeded. A null ad throws here.
        ad!!.show()
    }

    override fun onLoad(ad: RewardedAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        destroyMainThread(this.ad)
        this.ad = null
        onAdFailedToLoad("No Fill")
    }

    override fun onClick(ad: RewardedAd) {
        onAdClicked()
    }

    override fun onDisplay(ad: RewardedAd) {
        onAdShown()
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        onAdCompleted()
    }

    override fun onDismiss(ad: RewardedAd) {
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
        (target as? RewardedAd)?.destroy()
    }
}
