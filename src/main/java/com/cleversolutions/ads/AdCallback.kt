package com.cleversolutions.ads

/**
 * Events of a shown ad. Every method does nothing unless overridden.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}
