/*
 * Config holds the single DebugSettings. Its getAdapter builds an adapter by reflection from the
 * class name in networks and memoizes the result, including null when the class cannot be created.
 * prepareAdapter hands a provider's info to its adapter and records the adapter in requested.
 * initEarlyAdapters starts early-init adapters from that set, so it only sees adapters prepared
 * since the last clearRequested.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo

internal object Config {
    val debugSettings = DebugSettings()
}

/**
 * The adapter registry and the test and debug modes. Adapters are created by class name, so a
 * network whose adapter is not in the build has none.
 */
internal class DebugSettings {

    interface AdEventLogger {
        fun log(message: String)
        fun logShown(net: String, type: AdType)
    }

    var adEventLogger: AdEventLogger? = null

    val isEnabled: Boolean
        get() = isDebugMode()

    private val adapters = HashMap<String, MediationAdapter?>()

    @Synchronized
    fun getAdapter(net: String): MediationAdapter? {
        // containsKey rather than a null check, so a failed creation cached as null is not retried
        // by reflection on every call.
        if (adapters.containsKey(net)) return adapters[net]
        val adapter = try {
            // A net missing from networks returns null without being cached; a class that is
            // absent or is not a MediationAdapter is caught and cached as null.
            Class.forName(networks[net] ?: return null).getDeclaredConstructor().newInstance() as MediationAdapter
        } catch (e: Throwable) {
            Log.w("CAS", "Adapter $net not found: $e")
            null
        }
        adapters[net] = adapter
        return adapter
    }

    /**
     * The adapters created so far.
     */
    @Synchronized
    fun forEachAdapter(action: (MediationAdapter) -> Unit) {
        // The action runs over a snapshot from filterNotNull, so a nested getAdapter call that
        // adds to the map does not break the iteration.
        adapters.values.filterNotNull().forEach(action)
    }

    companion object {
        val networks = linkedMapOf(
            "AdMob" to "com.cleversolutions.adapters.admob.AdMobMediationAdapter",
            "AdColony" to "com.cleversolutions.adapters.adcolony.AdColonyAdapter",
            "Facebook" to "com.cleversolutions.adapters.audiencenet.AudienceNetAdapter",
            "IronSource" to "com.cleversolutions.adapters.ironsource.IronSourceAdapter",
            "myTarget" to "com.cleversolutions.adapters.mytarget.MyTargetAdapter",
            "Unity" to "com.cleversolutions.adapters.unity.UnityAdapter",
            "LastPage" to "com.cleversolutions.internal.LastPageAdapter"
        )

        /**
         * Null until setTestMode is called, so callers can tell "never set" apart from false.
         */
        @Volatile
        private var testMode: Boolean? = null
        private val requested = LinkedHashSet<MediationAdapter>()

        fun getTestMode(): Boolean? = testMode

        fun setTestMode(enabled: Boolean) {
            testMode = enabled
        }

        fun isDebugMode(): Boolean = CAS.settings.debugMode

        /**
         * Forgets the adapters that the previous settings asked for.
         */
        fun clearRequested() {
            synchronized(requested) { requested.clear() }
        }

        /**
         * Prepares the provider's adapter with its settings.
         */
        fun prepareAdapter(info: MediationInfo, data: AdsSettingsData) {
            val adapter = Config.debugSettings.getAdapter(info.net) ?: return
            try {
                adapter.prepareSettings(info)
                // Recorded only when prepareSettings returns without throwing, so a failing
                // adapter is left out of initEarlyAdapters.
                synchronized(requested) { requested += adapter }
            } catch (e: Throwable) {
                Log.e("CAS", "Catched prepare ${info.identifier} of ${data.waterfallName}", e)
            }
        }

        /**
         * Starts the requested adapters that initialize early, before any ad is loaded.
         */
        fun initEarlyAdapters() {
            // The filter runs under the lock into a copy, and initialize() runs outside the lock;
            // only adapters whose state equals 4 qualify.
            val early = synchronized(requested) { requested.filter { it.isEarlyInit && it.state == 4 } }
            early.forEach { it.initialize() }
        }

        fun isRequested(adapter: MediationAdapter): Boolean = synchronized(requested) { adapter in requested }
    }
}
