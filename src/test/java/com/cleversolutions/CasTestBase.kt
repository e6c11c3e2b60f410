/*
 * Gives every test the same starting point and helpers. Before each test it resets library state,
 * then builds a resumed activity. startWith writes a settings JSON into the preference cache,
 * stamped with the current time, and starts a manager on it through CAS.initialize. settle pumps
 * the main looper and the SDK looper until queued work runs out. Events records callbacks in
 * arrival order, so tests compare whole sequences.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AgentFactory
import com.cleversolutions.internal.Config
import com.cleversolutions.internal.LifecycleHandler
import com.cleversolutions.internal.MediationManagerImpl
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts each test from the library's defaults, on a resumed activity, and runs the SDK's
 * threads until they are idle.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CasTestBase {
    lateinit var activity: Activity
    /**
     * Each initialization result, in arrival order.
     */
    val initResults = mutableListOf<Boolean>()

    @Before
    fun resetLibrary() {
        // Adapters live for the whole process; each test starts with new ones.
        (field(Config.debugSettings.javaClass, "adapters").get(Config.debugSettings) as MutableMap<*, *>).clear()
        // The two static collections on MediationAdapter are emptied as well.
        for (name in listOf("lockedNetworks", "waitingAdapters"))
            (field(MediationAdapter::class.java, name).get(null) as MutableCollection<*>).clear()
        // The settings object is shared by all tests, so every field a test may change goes back
        // to a known value here; debugMode true is what the adapter tests expect to see reach each
        // network.
        CAS.settings.apply {
            loadingMode = 2
            interstitialInterval = 0
            setBannerInterval(30)
            settingsUrl = null
            userConsent = 0
            ccpaStatus = 0
            taggedAudience = 0
            debugMode = true
        }
        // Must come before any manager starts, since LifecycleHandler's context getters throw
        // until an application is registered.
        LifecycleHandler.register(RuntimeEnvironment.getApplication())
        // setup runs the activity through create, start and resume, so the lifecycle callbacks
        // make it the current activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Starts a manager on settings cached by an earlier run.
     */
    internal fun startWith(settings: String, id: String = "cached", flags: Int = 7): MediationManagerImpl {
        val json = JSONObject(settings).put("cachedAt", System.currentTimeMillis())
        AgentFactory.writePreference("settings_$id", json.toString())
        // Test ads are off, so the units named in the JSON are the ones requested.
        return start(id, flags, testAds = false)
    }

    internal fun start(id: String = "test", flags: Int = 7, testAds: Boolean = true): MediationManagerImpl =
        CAS.initialize(activity, id, flags, testAds, object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) {
                initResults += success
            }
        }) as MediationManagerImpl

    /**
     * Runs the main and worker threads until both are idle, letting [millis] of clock pass in
     * steps of 500 ms.
     */
    fun settle(millis: Long = 0) {
        var passed = 0L
        do {
            // Five rounds each, because work on one looper can post more work to the other.
            repeat(5) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(CASHandler.selfLooper).idle()
            }
            // Example: millis 1200 gives steps of 500, 500 and 200; millis 0 gives a step of 0 and
            // a single pass.
            val step = minOf(500L, millis - passed)
            // Time is moved forward through the main looper.
            if (step > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            passed += step
        } while (passed < millis)
        // A last round runs the work that the final step made due.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(CASHandler.selfLooper).idle()
        }
    }

    /** Records the events of one show. */
    class Events : AdCallback {
        val log = mutableListOf<String>()
        var shown: AdStatusHandler? = null
        override fun onShown(ad: AdStatusHandler) {
            shown = ad
            log += "shown"
        }
        override fun onShowFailed(message: String) {
            log += "failed: $message"
        }
        override fun onClicked() {
            log += "clicked"
        }
        override fun onComplete() {
            log += "complete"
        }
        override fun onClosed() {
            log += "closed"
        }
    }
}
