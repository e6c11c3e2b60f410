/*
 * The app-open ad as a network adapter supplies it: load for a landscape or portrait screen, check
 * availability, and show on an activity with an immersive flag.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

interface AppOpenAdAdapter {
    fun isAdAvailable(): Boolean
    fun loadAd(context: Context, landscape: Boolean, loadCallback: LoadAdCallback?)
    fun toggleIgnoreMode()
    fun show(activity: Activity, adCallback: AdCallback?, immersive: Boolean)
}
