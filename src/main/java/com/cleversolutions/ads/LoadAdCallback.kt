/*
 * Callback for one ad load, which ends either loaded or failed with an AdError.
 */
package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}
