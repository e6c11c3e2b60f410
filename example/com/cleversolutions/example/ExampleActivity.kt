/*
 * A one-screen demo that starts the default mediation manager, logs its initialization and
 * per-type load results, and stacks a banner view above two buttons that show the interstitial and
 * rewarded ads. Every ad reports its show events through its own logging callback, and all output
 * goes to standard out.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

// The example app: a manager on remote settings, a banner, an interstitial and a rewarded ad.
class ExampleActivity : Activity() {
    /**
     * Public because the test run reads the manager and both buttons after setup, polling the
     * manager's order and clicking the buttons.
     */
    lateinit var manager: MediationManager
    lateinit var interstitial: Button
    lateinit var rewarded: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Runs before the banner view is built. That view gets no manager, so it uses the default
        // one that initialize sets.
        manager = CAS.initialize(this, "example", onInit = object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) = log("initialized: $success")
        })
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = log("$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String?) = log("$type failed: $error")
        })
        // Each click passes this activity, so the ad opens from it, and makes a fresh callback.
        interstitial = button("Interstitial") { manager.showInterstitial(this, callback("interstitial")) }
        rewarded = button("Rewarded") { manager.showRewardedAd(this, callback("rewarded")) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(CASBannerView(this@ExampleActivity).apply { listener = callback("banner") })
            addView(interstitial)
            addView(rewarded)
        })
    }

    private fun button(text: String, onClick: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { onClick() } }

    /**
     * The name tags every line, so banner, interstitial and rewarded events can be told apart.
     * onComplete is logged as the reward.
     */
    private fun callback(name: String) = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) = log("$name shown: ${ad.network}")
        override fun onShowFailed(message: String) = log("$name show failed: $message")
        override fun onClicked() = log("$name clicked")
        override fun onComplete() = log("$name reward")
        override fun onClosed() = log("$name closed")
    }

    private fun log(line: String) = println(line)
}
