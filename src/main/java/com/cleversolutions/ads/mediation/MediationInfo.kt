/*
 * One network's waterfall entry: identity fields, typed field lookups that each take a demo value
 * and a default, and the parsed settings JSON.
 */
package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * One network's entry in the waterfall settings.
 */
interface MediationInfo {
    val net: String
    val label: String
    val settings: String
    val lvl: Int
    val identifier: String
    val isDemo: Boolean

    fun getInt(field: String, demo: Int, defVal: Int?): Int
    fun getLong(field: String, demo: Long, defVal: Long?): Long
    fun getString(field: String, demo: String, defVal: String?): String
    fun readSettings(): JSONObject
    fun setLoadingModeDefault(mode: Int)
}
