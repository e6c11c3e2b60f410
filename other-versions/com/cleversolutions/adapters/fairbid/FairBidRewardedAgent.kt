/*
 * Connects a FairBid rewarded placement to the mediation agent. requestAd registers the agent as
 * the rewarded listener and requests the placement, and the SDK's show, click, completion, hide
 * and unavailable callbacks go to the base class hooks. When the placement becomes available,
 * handleLoadResult reads its impression data to set the network and apply the impression. If that
 * data is null, it posts this agent as a Runnable once after 1000 ms, and run then fails the load
 * instead of retrying.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener

class FairBidRewardedAgent(
    private val placementId: String,
) : MediationAgent(), RewardedListener, Runnable {

    private var network: String = "FairBid"

    override fun getNetwork(): String {
        return network
    }

    fun setNetwork(adapter: String) {
        network = adapter
    }

    override fun getVersionInfo(): String = "3.16.0"

    override fun isAdReady(): Boolean {
        // Ready only if the base state agrees and the SDK still lists the placement as available.
        return super.isAdReady() && Rewarded.isAvailable(placementId)
    }

    override fun requestAd() {
        // The listener is set before the request so that availability callbacks for this placement
        // reach this agent.
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    /**
     * This is the delayed second check posted by handleLoadResult.
     */
    override fun run() {
        try {
            // Passing false ends the retries, so missing data now fails the load, and so does any
            // exception.
            handleLoadResult(false)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun showAd() {
        Rewarded.show(placementId, findActivity())
    }

    override fun onShow(s: String, impData: ImpressionData) {
        onAdShown()
    }

    override fun onShowFailure(s: String, impData: ImpressionData) {
        // Show failures are reported with a fixed reason and 0, whatever the impression holds.
        showFailed("Internal", 0L)
    }

    override fun onClick(s: String) {
        onAdClicked()
    }

    override fun onCompletion(s: String, userRewarded: Boolean) {
        // Completion is reported only when the user earned the reward.
        if (userRewarded) onAdCompleted()
    }

    override fun onHide(s: String) {
        onAdClosed()
    }

    override fun onRequestStart(s: String) {
    }

    override fun onUnavailable(s: String) {
        onAdFailedToLoad("No Fill")
    }

    override fun onAvailable(s: String) {
        handleLoadResult(true)
    }

    private fun handleLoadResult(mayRetry: Boolean) {
        val data = Rewarded.getImpressionData(placementId)
        if (data != null) {
            // Only the exact demand source "FACEBOOK" is reported as "Facebook"; anything else
            // reports "FairBid".
            setNetwork(if (data.demandSource == "FACEBOOK") "Facebook"
            else "FairBid")
            ImpressionDataHandler.applyImpression(this, data)
        } else if (mayRetry) {
            warning("Loaded but Impression Data is null")
            // Check again once after a delay
            CASHandler.main(1000L, this)
        } else {
            onAdFailedToLoad("Loaded but Impression Data is null")
        }
    }
}
