package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.basement.CASHandler
import java.lang.ref.WeakReference

/**
 * App-return ads: an interstitial shown when the app comes back to the front.
 */
internal object ManagerRegistry {
    private var manager = WeakReference<MediationManagerImpl>(null)
    private var callback: AdCallback? = null
    @Volatile
    private var skipNext = false

    @Synchronized
    fun loadAppReturnAd(manager: MediationManagerImpl, callback: AdCallback) {
        this.manager = WeakReference(manager)
        this.callback = callback
    }

    @Synchronized
    fun disableLoadReturnAds(manager: MediationManagerImpl) {
        if (this.manager.get() === manager) {
            this.manager = WeakReference(null)
            callback = null
        }
    }

    fun skipNextReturnAdsOnce() {
        skipNext = true
    }

    @Synchronized
    fun onAppReturn(activity: Activity) {
        val target = manager.get() ?: return
        if (skipNext) {
            skipNext = false
            return
        }
        // Shown after the activity resumes: the manager is paused until then.
        val callback = callback
        CASHandler.main { target.showInterstitial(activity, callback) }
    }
}
