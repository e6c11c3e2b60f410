package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Settings: the cache of each manager's settings, the remote load, and the providers' prices.
 */
internal class AgentFactory {

    /**
     * The provider's eCPM from its settings ("eCPM"), or -1.0 when it has none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getCpm(settingsData: AdsSettingsData, type: AdType, data: MediationInfoData): Double {
        if (data.isDemo || data.settings.isEmpty()) return -1.0
        return try {
            data.readSettings().optDouble("eCPM", -1.0)
        } catch (e: Throwable) {
            -1.0
        }
    }

    companion object {
        val instance = AgentFactory()

        // Settings cached longer than a day are loaded again.
        private const val cacheMillis = 24 * 60 * 60 * 1000L

        @Volatile
        var privacy = 0
            private set

        private fun preferences() =
            LifecycleHandler.context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)

        fun readPreference(key: String): String? = preferences().getString(key, null)

        fun writePreference(key: String, value: String) {
            preferences().edit().putString(key, value).apply()
        }

        /**
         * The cached settings of the manager; actual while younger than a day.
         */
        fun readCachedSettings(managerID: String): AdsSettingsData? {
            val text = readPreference("settings_$managerID") ?: return null
            return try {
                val json = JSONObject(text)
                val age = System.currentTimeMillis() - json.optLong("cachedAt", 0)
                AdsSettingsData.parse(json, age in 0 until cacheMillis)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched cached settings", e)
                null
            }
        }

        /**
         * The remote settings address for the manager, or null when no settings URL is set.
         */
        fun loadSettingsLink(managerID: String, enabledFlags: Int): URL? {
            val base = CAS.settings.settingsUrl ?: return null
            return URL(base + (if ('?' in base) "&" else "?") + "id=" +
                    URLEncoder.encode(managerID, "UTF-8") + "&flags=" + enabledFlags)
        }

        /**
         * Loads the settings on the current (IO) thread, caches them and hands them to the
         * manager. A failed load is logged; the manager's timeout then applies what it has.
         */
        fun loadSettingsFromUrl(manager: MediationManagerImpl, url: URL) {
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                val text = try {
                    if (connection.responseCode != 200) throw Exception("Response code ${connection.responseCode}")
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text)
                val data = AdsSettingsData.parse(json, true)
                json.put("cachedAt", System.currentTimeMillis())
                writePreference("settings_" + manager.managerID, json.toString())
                manager.updateSettings(data)
            } catch (e: Throwable) {
                Log.e("CAS", "Load remote settings failed: $e")
            }
        }

        fun updatePrivacy(privacy: Int) {
            this.privacy = privacy
        }

        /**
         * Names the adapters in the build that no waterfall asks for.
         */
        fun getAllUnuseAPIInfoText(context: Context): String {
            val unused = DebugSettings.networks.keys.filter {
                it != "LastPage" && Config.debugSettings.getAdapter(it)?.let { adapter ->
                    !DebugSettings.isRequested(adapter)
                } == true
            }
            return if (unused.isEmpty()) "All adapters in ${context.packageName} are used"
            else "Adapters not used by the waterfalls: " + unused.joinToString()
        }
    }
}
