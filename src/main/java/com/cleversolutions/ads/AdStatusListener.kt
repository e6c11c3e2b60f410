/*
 * Told when one network's status in a waterfall changes, with its state.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
