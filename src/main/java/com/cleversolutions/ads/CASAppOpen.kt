/*
 * Wraps one app-open ad made by the AdMob adapter from the debug settings and forwards load,
 * availability and show to it. The ad is created on the first load that finds the adapter, and
 * later loads reuse it.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.internal.Config

/**
 * The app-open ad of an AdMob ad unit: load it, check it, show it once.
 */
class CASAppOpen(val adUnitId: String) {
    private var ad: AppOpenAdAdapter? = null

    fun load(context: Context, callback: LoadAdCallback?) {
        val adapter = Config.debugSettings.getAdapter("AdMob")
        // The existing ad is kept even if the adapter is later missing.
        val current = ad ?: adapter?.initAppOpenAd(adUnitId, this)?.also { ad = it }
        if (current == null) {
            callback?.onAdFailedToLoad(AdError(0, "Adapter not found"))
            return
        }
        // State 4 means the network's SDK has not started, so it is started before loading.
        if (adapter?.state == 4) adapter.initialize()
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        current.loadAd(context, landscape, callback)
    }

    /**
     * False until a load has created the ad, then whatever the ad reports.
     */
    fun isAdAvailable(): Boolean = ad?.isAdAvailable() == true

    fun show(activity: Activity, callback: AdCallback?) {
        val current = ad
        // Showing before any load created the ad fails at once with "Not ready".
        if (current == null) callback?.onShowFailed("Not ready")
        else current.show(activity, callback, false)
    }
}
