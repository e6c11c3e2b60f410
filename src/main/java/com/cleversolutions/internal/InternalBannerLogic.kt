/*
 * A RelativeLayout that decides when a banner ad should be displayed, hands itself to a
 * MediationManagerImpl through setBannerLogic, and relays that manager's ad callbacks to an
 * optional listener. Window attach and detach and visibility callbacks all lead into show() or
 * hide(), and the isShowing flag keeps repeated events from registering the view again. The
 * requested size is the custom size if set, else the manager's banner size, else AdSize.default.
 * When the screen orientation does not fit that size, display stops and, after one second, an
 * adaptive size for the new screen is computed and show is tried again.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler

@Suppress("UNUSED_PARAMETER", "UNUSED", "DEPRECATION")
abstract class InternalBannerLogic : RelativeLayout, AdCallback {

    /**
     * Filled lazily by the manager getter with the default CAS manager; stays null when that
     * manager is not a MediationManagerImpl.
     */
    private var managerImpl: MediationManagerImpl? = null
    /**
     * Size chosen by the caller or by layout attributes; while null, the manager's banner size is
     * used.
     */
    private var customSize: AdSize? = null
    var listener: AdCallback? = null
    /**
     * True from a successful show() until hide() or onClosed(), so repeated visibility events do
     * not register the view with the manager again.
     */
    private var isShowing = false
    var isRefreshAdaptiveSizeWhenChangingOrientation = true
    var position: AdPosition = AdPosition.TopLeft
        set(value) {
            // Undefined keeps the previous position and gravity; any other value also updates
            // gravity, for example BottomCenter gives BOTTOM or CENTER_HORIZONTAL.
            if (value != AdPosition.Undefined) {
                field = value
                gravity = when (value) {
                    AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                    AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    AdPosition.TopRight -> Gravity.TOP or Gravity.END
                    AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                    AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                    else -> Gravity.CENTER
                }
            }
        }
    /**
     * Get or Set a Mediation manager for this banner.
     *
     * @return a set manager or the default CAS manager when none was set
     */
    var manager: MediationManager?
        get() {
            if (managerImpl == null) {
                managerImpl = CAS.getManager() as? MediationManagerImpl
            }
            return managerImpl
        }
        set(value) {
            // Any manager that is not a MediationManagerImpl is stored as null, so the next read
            // falls back to the default CAS manager.
            managerImpl = value as? MediationManagerImpl
        }

    /**
     * Get or Set a size of requesting banner ad.
     */
    var size: AdSize
        get() = customSize ?: manager?.bannerSize ?: AdSize.default
        set(value) {
            // The custom size is kept even without a manager, because show() copies it to the
            // manager later.
            customSize = value
            val currentManager = manager
            if (currentManager != null) {
                currentManager.bannerSize = value
            } else {
                Log.e("CAS", "Set banner size ignored because CAS are not initialized yet")
            }
        }

    constructor(context: Context) : super(context) {
        init(context, null, null)
    }

    constructor(context: Context, manager: MediationManager?) : super(context) {
        init(context, manager, null)
    }

    constructor(
        context: Context,
        attributes: AttributeSet?,
        defaultStyle: Int
    ) : super(context, attributes, defaultStyle) {

        // An attribute value that is missing or unknown leaves the size null, so the manager's
        // size applies.
        var initSize: AdSize? = null
        if (attributes != null) {
            val array = context.obtainStyledAttributes(attributes, R.styleable.CASBannerView,
                defaultStyle, 0)
            initSize = when (array.getInt(R.styleable.CASBannerView_bannerSize,
                BANNER_SIZE_INVALID)) {
                BANNER_SIZE_SMART -> AdSize.getSmartBanner(context)
                BANNER_SIZE_BANNER -> AdSize.BANNER
                // The layout editor gets a fixed BANNER size instead of a measurement of the
                // screen.
                BANNER_SIZE_ADAPTIVE -> if (isInEditMode) AdSize.BANNER
                else AdSize.getAdaptiveBannerInScreen(context)
                BANNER_SIZE_LEADERBOARD -> AdSize.LEADERBOARD
                BANNER_SIZE_MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
            // The styled attribute array must be recycled once its values have been read.
            array.recycle()
        }
        init(context, null, initSize)
    }

    private fun init(context: Context, manager: MediationManager?, size: AdSize?) {
        // A null manager here leaves the field empty, so the default CAS manager is looked up when
        // needed.
        this.manager = manager
        gravity = Gravity.CENTER
        if (size != null) this.size = size
        // In the editor a coloured placeholder is drawn and no ad is requested.
        if (isInEditMode) {
            addPlaceholderView(context, size ?: AdSize.default)
        } else if (isShown) show()
    }

    private fun addPlaceholderView(context: Context, size: AdSize) {
        addView(TextView(context).apply {
            setBackgroundColor(Color.rgb(0, 196, 147))
            setTextColor(Color.BLACK)
            text = "CAS Banner View"
            gravity = Gravity.CENTER
        }, size.widthPixels(context), size.heightPixels(context))
    }

    override fun setGravity(gravity: Int) {
        // Children are updated only when gravity actually changes.
        if (gravity != getGravity()) {
            applyGravityToChildren(gravity)
        }
        super.setGravity(gravity)
    }

    private fun applyGravityToChildren(gravity: Int) {
        // Only adaptive sizes are updated. A RelativeLayout child gets the gravity directly, and
        // for a FrameLayout child the gravity goes on the layout params of its first child.
        if (size.isAdaptive) {
            for (index in childCount - 1 downTo 0) {
                val child = getChildAt(index)
                if (child is RelativeLayout) {
                    child.gravity = gravity
                } else if (child is FrameLayout) {
                    if (child.childCount > 0) {
                        val layout = child.getChildAt(0).layoutParams
                        if (layout is FrameLayout.LayoutParams) layout.gravity = gravity
                    }
                }
            }
        }
    }

    private fun show() {
        if (isShowing) return
        // When the orientation does not fit, handleOrientationChange has already hidden the banner
        // and may have scheduled a retry, so show ends here.
        if (handleOrientationChange(resources.configuration.orientation)) return
        // Reads the field rather than the getter, falling back to the default manager of CAS.
        val bannerLogicManager = managerImpl
            ?: CAS.getManager() as? MediationManagerImpl
            ?: run {
                Log.e("CAS", "Displaying the banner is not possible because CAS was not initialized yet")
                return
            }
        isShowing = true
        if (customSize != null) {
            // The custom size is applied again because the size setter may have run before any
            // manager existed.
            bannerLogicManager.bannerSize = customSize!!
        }
        bannerLogicManager.setBannerLogic(context, this)
    }

    /**
     * Returns true only when neither a fitting custom size nor a fitting manager size exists and
     * the manager is not paused. In that case the view is hidden and may be resized. A fitting
     * custom size returns false at once.
     */
    private fun handleOrientationChange(orientation: Int): Boolean {
        val requestSize = customSize
        if (requestSize == null || !requestSize.isValidOrientation(orientation)) {
            val bannerLogicManager = managerImpl ?: return false
            if (!bannerLogicManager.bannerSize.isValidOrientation(orientation)) {
                // While the manager is paused this returns false, so show continues with the
                // current size.
                if (bannerLogicManager.getPausedFlag().get()) return false
                if (DebugSettings.isDebugMode()) {
                    Log.d("CAS", "BannerView.orientation changed ${getId()} to $orientation waiting 1 sec")
                }
                hide()
                if (isRefreshAdaptiveSizeWhenChangingOrientation) {
                    // After one second a new adaptive size replaces whichever size is in use, the
                    // custom one or the manager's, and the view shows again if it is still
                    // visible.
                    CASHandler.main(1000L) {
                        if (customSize != null) {
                            customSize = AdSize.getAdaptiveBannerInScreen(context)
                        } else {
                            manager?.bannerSize = AdSize.getAdaptiveBannerInScreen(context)
                        }
                        if (isShown) show()
                    }
                } else {
                    Log.w("CAS", "Screen orientation changed. Please set banner size for current orientation")
                }
                // True tells show() to stop.
                return true
            }
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Orientation only matters while a banner is displayed.
        if (!isShowing || newConfig == null) return
        if (DebugSettings.isDebugMode()) {
            Log.v("CAS", "BannerView.onConfigurationChanged ${getId()} to ${newConfig.orientation}")
        }
        if (visibility == VISIBLE) {
            handleOrientationChange(newConfig.orientation)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (DebugSettings.isDebugMode()) {
            Log.v("CAS", "BannerView.onWindowVisibilityChanged $visibility")
        }
        super.onWindowVisibilityChanged(visibility)
        // The window must be visible and the view and all its ancestors must be shown.
        if (visibility == VISIBLE && isShown) {
            show()
        } else {
            hide()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val shown = isShown
        if (DebugSettings.isDebugMode()) {
            Log.v("CAS", "BannerView.onVisibilityChanged $visibility isShown $shown")
        }
        if (shown) {
            show()
        } else {
            hide()
        }
    }

    private fun hide() {
        if (isShowing) {
            isShowing = false
            // Hiding calls setBannerCallback on the manager instead of setBannerLogic.
            manager?.let { (it as MediationManagerImpl).setBannerCallback(this) }
        }
    }

    override fun onAttachedToWindow() {
        if (DebugSettings.isDebugMode()) {
            Log.v("CAS", "BannerView.onAttachedToWindow")
        }
        super.onAttachedToWindow()
        if (isShown) show()
    }

    override fun onDetachedFromWindow() {
        if (DebugSettings.isDebugMode()) {
            Log.v("CAS", "BannerView.onDetachedFromWindow")
        }
        super.onDetachedFromWindow()
        hide()
    }

    final override fun onShown(ad: AdStatusHandler) {
        // Gravity is applied again because the ad's views exist as children only once the ad has
        // been shown.
        applyGravityToChildren(gravity)
        listener?.onShown(ad)
    }

    final override fun onShowFailed(message: String) {
        listener?.onShowFailed(message)
    }

    final override fun onClicked() {
        listener?.onClicked()
    }

    final override fun onComplete() {
        listener?.onComplete()
    }

    final override fun onClosed() {
        // Clearing the flag lets the next visibility event show the banner again.
        isShowing = false
        listener?.onClosed()
    }

    companion object {
        /**
         * Integer values of the bannerSize XML attribute; 0 means it was not set.
         */
        private const val BANNER_SIZE_INVALID = 0
        private const val BANNER_SIZE_SMART = 1
        private const val BANNER_SIZE_BANNER = 2
        private const val BANNER_SIZE_ADAPTIVE = 3
        private const val BANNER_SIZE_LEADERBOARD = 4
        private const val BANNER_SIZE_MEDIUM_RECTANGLE = 5
    }
}
