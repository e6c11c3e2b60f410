package com.cleversolutions.internal

import org.json.JSONArray
import org.json.JSONObject

/**
 * The waterfalls of one manager: the providers, and for each ad type the indexes of its providers
 * in waterfall order. [actual] data needs no remote load.
 */
class AdsSettingsData(
    val providers: Array<MediationInfoData?> = arrayOf(),
    val banner: IntArray = IntArray(0),
    val interstitial: IntArray = IntArray(0),
    val rewarded: IntArray = IntArray(0),
    val privacy: Int = 0,
    val banner_refresh: Int = 0,
    val inter_delay: Int = -1,
    val sdkVersion: Int = 0,
    val waterfallName: String? = null,
    val actual: Boolean = false
) {
    companion object {
        /**
         * Reads the settings JSON: {"providers": [{"net", "label", "settings", "lvl",
         * "load_mode"}], "banner": [indexes], "interstitial": [...], "rewarded": [...],
         * "privacy", "banner_refresh", "inter_delay", "sdkVersion", "waterfallName"}.
         */
        fun parse(json: JSONObject, actual: Boolean): AdsSettingsData {
            val list = json.optJSONArray("providers") ?: JSONArray()
            val providers = Array(list.length()) { i ->
                list.optJSONObject(i)?.let {
                    MediationInfoData(
                        it.optString("net"), it.optString("label"), it.optString("settings"),
                        it.optInt("lvl", 1), it.optInt("load_mode", 2)
                    )
                }
            }
            fun indexes(name: String): IntArray {
                val array = json.optJSONArray(name) ?: return IntArray(0)
                return IntArray(array.length()) { array.optInt(it, -1) }
            }
            return AdsSettingsData(
                providers, indexes("banner"), indexes("interstitial"), indexes("rewarded"),
                json.optInt("privacy", 0), json.optInt("banner_refresh", 0),
                json.optInt("inter_delay", -1), json.optInt("sdkVersion", 0),
                json.optString("waterfallName", "").ifEmpty { null }, actual
            )
        }

        /**
         * Test ads: every registered network with its demo ids, in each waterfall.
         */
        fun demo(): AdsSettingsData {
            val nets = DebugSettings.networks.keys.filter { it != "LastPage" }
            val providers = Array<MediationInfoData?>(nets.size) {
                MediationInfoData(nets[it], settings = MediationInfoData.demoId, lvl = 1)
            }
            val all = IntArray(nets.size) { it }
            return AdsSettingsData(providers, all, all, all, waterfallName = "Demo", actual = true)
        }
    }
}
