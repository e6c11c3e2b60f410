/*
 * Supplies a built-in network whose agents load only when the parent manager holds last-page
 * content, and which draw that content themselves rather than calling an outside SDK. The adapter
 * reports itself initialized at once. It hands out one agent class for banners and one for
 * interstitial and rewarded ads, the two fullscreen kinds told apart by a flag. Both agent classes
 * build their view through the companion helper, which also wires a click to the agent and to
 * opening the destination URL. Content is read from the manager again when the view is built, so
 * content cleared after a load makes the banner fail or the fullscreen show throw.
 */
package com.cleversolutions.internal

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

/**
 * The "LastPage" network: shows the app's own [LastPageAdContent] when a manager has no
 * waterfall. A click opens the content's destination URL.
 */
internal class LastPageAdapter : MediationAdapter("LastPage") {

    override fun getVersionAndVerify(): String = CAS.getSDKVersion()

    override fun initMain() {
        // Nothing needs starting, so initialization succeeds at once with an empty message.
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent = BannerAgent()

    override fun initInterstitial(info: MediationInfo): MediationAgent = FullscreenAgent(false)

    override fun initRewarded(info: MediationInfo): MediationAgent = FullscreenAgent(true)

    private class BannerAgent : MediationBannerAgent() {
        private var adView: View? = null

        override fun getView(): View? = adView

        /**
         * Loads when the manager has content; the view is built on the main thread.
         */
        override fun requestAd() {
            // Fails before anything is scheduled, so an empty manager never reaches the
            // main-thread step.
            if (manager.parent.lastPageAdContent == null) return onAdFailedToLoad("No Fill")
            loadedSize = size
            // The view has to be made on the main thread; onRequestMainThread below builds it and
            // reports the load.
            requestMainThread()
            super.requestAd()
        }

        override fun onRequestMainThread() {
            // Content is checked again because it can be cleared between the request and this
            // main-thread step.
            val content = manager.parent.lastPageAdContent ?: return onAdFailedToLoad("No Fill")
            adView = createContentView(contextService.context, content, this)
            onAdLoaded()
        }

        override fun disposeAd() {
            super.disposeAd()
            detachView()
            adView = null
        }
    }

    private class FullscreenAgent(private val rewarded: Boolean) : MediationAgent() {
        private var dialog: Dialog? = null

        override fun requestAd() {
            // The dialog is built only at show time, so a load just checks that content exists.
            if (manager.parent.lastPageAdContent == null) onAdFailedToLoad("No Fill") else onAdLoaded()
        }

        /**
         * A full-screen dialog with the content; closing it completes a rewarded ad.
         */
        override fun showAd() {
            // Throwing here is how a show fails when content was cleared after the ad reported
            // loaded.
            val content = manager.parent.lastPageAdContent ?: throw IllegalStateException("No content")
            val activity = findActivity()
            val screen = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            screen.setContentView(createContentView(activity, content, this).apply {
                addView(TextView(activity).apply {
                    text = "Close"
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.DKGRAY)
                    gravity = Gravity.CENTER
                    setOnClickListener { screen.dismiss() }
                })
            })
            // Closing by the button or by back both pass through this listener; a rewarded ad
            // reports completion before the close, matching the shown, complete, closed order the
            // tests expect.
            screen.setOnDismissListener {
                // Cleared so that a later dispose has no already closed dialog to dismiss.
                dialog = null
                if (rewarded) onAdCompleted()
                onAdClosed()
            }
            dialog = screen
            screen.show()
            onAdShown()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Passes the dialog on to onDestroyMainThread; it is null once the dialog has closed.
            destroyMainThread(dialog)
        }

        /**
         * The dismiss listener is removed first, so disposing an open dialog reports neither
         * completion nor close.
         */
        override fun onDestroyMainThread(target: Any) {
            (target as? Dialog)?.setOnDismissListener(null)
            (target as? Dialog)?.dismiss()
        }
    }

    private companion object {
        /**
         * The headline and text on a plain background; a click opens the destination URL.
         */
        fun createContentView(context: Context, content: LastPageAdContent, agent: MediationAgent) =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setBackgroundColor(Color.rgb(0, 196, 147))
                addView(TextView(context).apply {
                    text = content.headline
                    setTextColor(Color.BLACK)
                })
                addView(TextView(context).apply {
                    text = content.adText
                    setTextColor(Color.BLACK)
                })
                // The click is reported before the link is opened, and a failure to open is only
                // logged, so the click still counts.
                setOnClickListener {
                    agent.onAdClicked()
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the start work when the context is not an
                        // activity, as with the banner's service context.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catched open Last Page URL", e)
                    }
                }
            }
    }
}
