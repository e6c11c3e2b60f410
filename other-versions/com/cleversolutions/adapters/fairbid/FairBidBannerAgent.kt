/*
 * Adapts a FairBid banner to the mediation banner agent. requestAd rejects medium rectangles or
 * reuses a ready ad; otherwise requestMainThread leads to onRequestMainThread, which builds a
 * BannerAdView inside a container FrameLayout sized in pixels and creates a MediationRequest. The
 * agent registers itself through Banner.setBannerListener when it is constructed, so banner
 * callbacks come to it, and onShow sets the reported network from the impression's demand source.
 * bannerView and request are shared by the request, show/hide and dispose paths, and the view
 * stays GONE until showAd.
 */
package com.cleversolutions.adapters.fairbid

import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

class FairBidBannerAgent(
    private val placementId: Int,
) : MediationBannerAgent(), BannerListener {

    /**
     * The current view. Each request replaces it, and dispose or any error other than UNKNOWN
     * destroys it and sets it to null.
     */
    private var bannerView: BannerAdView? = null
    private var request: MediationRequest? = null
    /**
     * Starts as "FairBid" and becomes "Facebook" only when onShow sees that demand source.
     */
    private var network: String = "FairBid"

    /**
     * Returned by getView. It is created on the first main-thread request and reused afterwards,
     * with its old children removed each time.
     */
    var container: FrameLayout? = null

    init {
        Banner.setBannerListener(this)
    }

    override fun onDestroyMainThread(ad: Any) {
        super.onDestroyMainThread(ad)
        (ad as? BannerAdView)?.run {
            // The listener is detached before destroy so the discarded view sends no more
            // callbacks.
            setBannerListener(null)
            destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        request = null
        // The view is destroyed on the main thread, then the reference is dropped so isAdCached
        // turns false.
        destroyMainThread(bannerView)
        bannerView = null
    }

    override fun getNetwork(): String {
        return network
    }

    fun setNetwork(adapter: String) {
        network = adapter
    }

    override fun getView(): View? {
        return container
    }

    override fun getVersionInfo(): String = "3.16.0"

    override fun isAdCached(): Boolean {
        // Both checks must pass, so once onError or disposeAd has cleared the view, the ad no
        // longer counts as cached.
        return super.isAdCached() && bannerView != null
    }

    override fun hideAd() {
        request?.setAdDisplayed(false)
        bannerView?.visibility = View.GONE
        super.hideAd()
    }

    override fun showAd() {
        super.showAd()
        request?.setAdDisplayed(true)
        bannerView?.visibility = View.VISIBLE
    }

    override fun requestAd() {
        // Medium rectangles are rejected before any view or request is built.
        if (size == AdSize.MEDIUM_RECTANGLE) {
            // Fairbid not supported MREC size
            onAdWrongSize()
        } else if (isAdReady) {
            onAdLoaded()
        } else {
            findActivity()
            // loadedSize is fixed here, before the main-thread work reads it to size the
            // container.
            loadedSize = size
            requestMainThread()
            super.requestAd()
        }
    }

    override fun onRequestMainThread() {
        val activity = findActivity()
        val context = contextService.context
        val metrics = context.resources.displayMetrics
        val density = metrics.density

        val container = container ?: FrameLayout(context).also { container = it }
        container.removeAllViews()
        // A failure while destroying the previous view is only logged, so the new view is still
        // built.
        try {
            bannerView?.run {
                setBannerListener(null)
                destroy()
            }
        } catch (e: Throwable) {
            warning("On destroy last $e")
        }

        val newAd = BannerAdView(activity, placementId)
        newAd.visibility = View.GONE
        newAd.setInternalBannerOptions(BannerOptions().placeInContainer(container).internalOptions)

        // dp are converted to pixels and truncated, so a height of 50 at density 2.75 gives 137.5
        // and becomes 137.
        val width = (loadedSize.width * density).toInt()
        val height = (loadedSize.height * density).toInt()
        container.layoutParams = FrameLayout.LayoutParams(width, height)
        container.addView(newAd, FrameLayout.LayoutParams(width, height))

        val newRequest = MediationRequest(Constants.AdType.BANNER, placementId)
        newRequest.setBannerRefreshInterval(0)
        newAd.a(placementId, true, newRequest)
        newRequest.setBannerRefreshInterval(0)

        // The new view and request are kept only after setup finishes, so hide, show and dispose
        // act on them.
        bannerView = newAd
        request = newRequest
    }

    override fun onRequestStart(s: String) {
    }

    override fun onShow(s: String, impData: ImpressionData) {
        // Only the exact string "FACEBOOK" maps to "Facebook"; any other source, including a
        // different letter case, reports "FairBid".
        setNetwork(if (impData.demandSource == "FACEBOOK") "Facebook"
        else "FairBid")
        ImpressionDataHandler.applyImpression(this, impData)
    }

    override fun onClick(s: String) {
        onAdClicked()
    }

    override fun onLoad(s: String) {
        // No load event is raised here; as the log says, the agent waits for onShow.
        log("On Ad loaded. Wait of On Show callback")
        // Toggle visibility once and keep the view hidden until showAd()
        bannerView?.run {
            visibility = View.VISIBLE
            visibility = View.GONE
        }
    }

    override fun onError(s: String, errorInfo: BannerError) {
        // An UNKNOWN failure is only logged: the view is kept and no load failure is reported.
        if (errorInfo.failure == RequestFailure.UNKNOWN) {
            warning(errorInfo.errorMessage)
            return
        }
        destroyMainThread(bannerView)
        bannerView = null
        onAdFailedToLoad(errorInfo.errorMessage)
    }

}
