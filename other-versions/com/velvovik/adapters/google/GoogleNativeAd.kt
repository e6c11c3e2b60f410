/*
 * Adapts a Google native ad to the mediation native ad base. The constructor copies text, icon,
 * image and video details into base fields and registers itself for paid events. bindView wraps
 * the publisher's container in a NativeAdView and maps each supplied asset view onto it, and
 * attachView undoes that wrapping. Once destroy() clears nativeAd, isNotReady() reports true and
 * bindView reports not ready instead of binding.
 */
package com.velvovik.adapters.google

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.mediation.MediationNativeAdBase
import com.velvovik.mediation.api.MediationListener
import com.velvovik.sdk.nativead.CASNativeAssets
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlin.math.roundToInt

internal class GoogleNativeAd(
    ad: NativeAd,
    unitId: String
) : MediationNativeAdBase(), OnPaidEventListener {

    /**
     * Nullable so that destroy() can release the Google ad once, and later calls then see it as
     * gone.
     */
    private var nativeAd: NativeAd? = ad

    init {
        setUnitId(unitId)
        setExpireTimeout(if (isExtendedTimeout) 30 else 0)
        setResponseId(ad.responseInfo?.responseId)
        headline = ad.headline
        body = ad.body
        callToAction = ad.callToAction
        starRating = ad.starRating
        advertiser = ad.advertiser
        store = ad.store
        price = ad.price
        label = "Ad"

        ad.icon?.also {
            iconDrawable = it.drawable
            iconUri = it.uri
        }

        hasMainImage = false
        val media = ad.mediaContent
        // Media content takes priority: its aspect ratio and video flag are used, and the separate
        // image list is not read.
        if (media != null) {
            aspectRatio = media.aspectRatio
            hasVideo = media.hasVideoContent()
            hasMainImage = true
            mainImage = media.mainImage
        } else {
            val image = ad.images.firstOrNull()
            if (image != null) {
                mainImage = image.drawable
                mainUri = image.uri
                hasMainImage = true
            }
            // The ratio is intrinsic width over height, for example 1200 by 628 gives about 1.91.
            // The height is converted to a float so the division is not integer division.
            getMainDrawable()?.also {
                aspectRatio = it.intrinsicWidth / it.intrinsicHeight.toFloat()
            }
        }
        minimumImageSize = if (hasVideo()) 120 else 0

        ad.onPaidEventListener = this
    }

    override fun isNotReady(): Boolean {
        return super.isNotReady() || nativeAd == null
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
    }

    override fun createAdChoicesView(context: Context): View {
        return AdChoicesView(context).apply {
            // Converts 20 density-independent pixels to whole pixels, for example density 2.75
            // gives 55.
            val size = (context.resources.displayMetrics.density * 20f).roundToInt()
            layoutParams = FrameLayout.LayoutParams(size, size)
        }
    }

    override fun createMediaView(context: Context): View {
        val media = nativeAd?.mediaContent
        // With no Google media content, the base class builds the media view instead.
        if (media != null) {
            return MediaView(context).apply {
                setMediaContent(media)
            }
        }
        return super.createMediaView(context)
    }

    override fun onPaidEvent(value: AdValue) {
        // The value is noted on this ad before the listener is called, so the ad already holds it
        // when onAdRevenuePaid runs.
        notePaid(value)
        getListener()?.onAdRevenuePaid(this)
    }

    override fun bindView(view: ViewGroup, container: ViewGroup, assets: CASNativeAssets, listener: MediationListener) {
        val ad = nativeAd
        if (ad == null) {
            listener.onAdNotReady(this)
            return
        }
        // The container moves one level down. It is taken out of the publisher's view and put
        // inside a new NativeAdView, which then takes its place, so every asset view sits under
        // Google's ad root view.
        view.removeView(container)
        val nativeView = NativeAdView(view.context)
        nativeView.addView(container)
        view.addView(nativeView)
        // Only the asset views the publisher supplied are registered; a missing one leaves its
        // NativeAdView slot unset.
        assets.headlineView?.also {
            nativeView.headlineView = it
        }
        assets.bodyView?.also {
            nativeView.bodyView = it
        }
        assets.callToActionView?.also {
            nativeView.callToActionView = it
        }
        assets.iconView?.also {
            nativeView.iconView = it
        }
        assets.advertiserView?.also {
            nativeView.advertiserView = it
        }
        assets.storeView?.also {
            nativeView.storeView = it
        }
        assets.priceView?.also {
            nativeView.priceView = it
        }
        assets.starRatingView?.also {
            nativeView.starRatingView = it
        }
        (assets.adChoicesView?.getChildAt(0) as? AdChoicesView)?.also {
            nativeView.adChoicesView = it
        }
        // A Google MediaView child is registered as the media view and takes the slot's scale type
        // unless that is CENTER_INSIDE. A plain ImageView child is registered as the image view,
        // and any other child or an empty slot registers nothing.
        assets.mediaView?.let {
            val childView = it.getChildAt(0)
            if (childView != null) {
                if (childView is MediaView) {
                    nativeView.mediaView = childView
                    if (it.imageScaleType != ImageView.ScaleType.CENTER_INSIDE) {
                        childView.setImageScaleType(it.imageScaleType)
                    }
                } else if (childView is ImageView) {
                    nativeView.imageView = childView
                }
            }
        }

        nativeView.setNativeAd(ad)
    }

    override fun attachView(view: ViewGroup, container: ViewGroup, assets: CASNativeAssets) {
        // Acts only when the wrapper made by bindView is the first child. It removes the wrapper,
        // detaches the container from it, and puts the container straight back into the
        // publisher's view.
        val nativeView = view.getChildAt(0) as? NativeAdView ?: return
        view.removeView(nativeView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }
}
