package com.cleversolutions.adapters.mytarget

import android.graphics.Point
import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView

class MyTargetBannerAgent(
    private val slotId: Int,
    private val leaderboardSlotId: Int,
    private val mrecSlotId: Int,
    private val adaptiveSlotId: Int
) : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    private var view: MyTargetView? = null
    // The slot of the current size, chosen in requestAd
    private var slot = 0

    override fun getVersionInfo(): String = "5.13.0"

    override fun getView(): View? = view

    override fun requestAd() {
        // The size is matched again when the requested size changed or none was chosen. Each size
        // has its own slot, so the old view is dropped first.
        if (loadedSize != size || loadedSizeIndex < 0) {
            disposeAd()
            if (findClosestSize(Point(320, 50), Point(728, 90), Point(300, 250)) < 0) return
        }
        // A ready ad is reported as loaded again without a new load.
        if (isAdReady) {
            onAdLoaded()
            return
        }
        // An adaptive size uses the adaptive slot when one is set, else the slot of the closest
        // fixed size. A slot of 0 was not set.
        slot = if (size.isAdaptive && adaptiveSlotId != 0) adaptiveSlotId
        else when (loadedSizeIndex) {
            1 -> leaderboardSlotId
            2 -> mrecSlotId
            else -> slotId
        }
        if (slot == 0) {
            onAdFailedToLoad("Slot ID not set")
            return
        }
        requestMainThread()
        super.requestAd()
    }

    override fun onRequestMainThread() {
        // The view is reused while the size holds. The listener is reattached on every load.
        val adView = view ?: MyTargetView(context).also {
            it.setSlotId(slot)
            view = it
        }
        adView.setListener(this)
        adView.load()
    }

    override fun onLoad(ad: MyTargetView) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: MyTargetView) {
        // The failed view is dropped, so the next request builds a fresh one.
        destroyMainThread(view)
        view = null
        onAdFailedToLoad("No Fill")
    }

    override fun onShow(ad: MyTargetView) {
    }

    override fun onClick(ad: MyTargetView) {
        onAdClicked()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? MyTargetView)?.destroy()
    }
}
