package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds a waterfall position whose agent could not be made, with the status and reason.
 */
internal class FailedAgent(
    manager: MediationManager2,
    index: Int,
    status: Int,
    message: String
) : MediationAgent() {
    init {
        initManager(manager, -1.0)
        this.index = index
        currStatus = status
        this.message = message
    }

    override fun requestAd() {
        onAdFailedToLoad(message)
    }

    override fun showAd() {
        throw IllegalStateException(message)
    }
}
