/*
 * Receives the adapter whose mediation initialization has been reported.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
