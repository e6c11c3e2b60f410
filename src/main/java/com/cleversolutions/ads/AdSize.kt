package com.cleversolutions.ads

import android.content.Context
import android.content.res.Configuration

/**
 * A banner size in dp. An adaptive size fills the screen width of the orientation it was made
 * for (orientation 0 marks a fixed size).
 */
data class AdSize(val width: Int, val height: Int, private val orientation: Int = 0) {

    val isAdaptive: Boolean
        get() = orientation != 0

    fun widthPixels(context: Context): Int = (width * context.resources.displayMetrics.density).toInt()

    fun heightPixels(context: Context): Int = (height * context.resources.displayMetrics.density).toInt()

    /**
     * A fixed size fits any orientation, an adaptive one only its own.
     */
    fun isValidOrientation(orientation: Int): Boolean = !isAdaptive || this.orientation == orientation

    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val LEADERBOARD = AdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        @JvmStatic val default: AdSize
            get() = BANNER

        /**
         * LEADERBOARD on screens at least 728 dp wide, else BANNER.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize =
            if (context.resources.configuration.screenWidthDp >= 728) LEADERBOARD else BANNER

        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val config = context.resources.configuration
            val width = config.screenWidthDp
            val orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
            return AdSize(width, if (width >= 728) 90 else 50, orientation)
        }
    }
}
