/*
 * Holds one mediation network entry: a network name, a label, a settings string that is either
 * JSON or the DEMO marker, a level and a loading mode. The typed getters parse settings on every
 * call. They return the demo value in demo mode, and otherwise the stored value when it is nonzero
 * or nonempty, else defVal, throwing Error("Empty ID") when defVal is null. Equality and hashCode
 * use only net and label, so entries with different settings count as duplicates in sets and maps.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONException
import org.json.JSONObject

data class MediationInfoData(
    /** The name of an adapter provider. */
    override var net: String = "",

    /** The mediation label, appended to [net] in [identifier]. */
    override var label: String = "",

    /** Server JSON file and special DEMO value while in test mode. */
    override var settings: String = "",

    override var lvl: Int = 0,

    /** A loading mode; values 0 and 2 may be replaced by [setLoadingModeDefault]. */
    var load_mode: Int = 2
) : MediationInfo {

    companion object {
        const val demoId = "DEMO"
    }

    /**
     * For example, net "A" with label "b" gives "A_b", and an empty label gives just "A".
     */
    override val identifier: String
        get() =
            if (label.isEmpty()) net else net + '_' + label

    override fun getInt(field: String, demo: Int, defVal: Int?): Int {
        if (isDemo) return demo
        // A stored 0 is treated the same as a missing field.
        val value = JSONObject(settings).optInt(field, 0)
        if (value == 0) return defVal ?: throw Error("Empty ID")
        return value
    }

    @Throws(JSONException::class)
    override fun getLong(field: String, demo: Long, defVal: Long?): Long {
        if (isDemo) return demo
        val value = JSONObject(settings).optLong(field, 0)
        if (value == 0L) return defVal ?: throw Error("Empty ID")
        return value
    }

    override fun getString(field: String, demo: String, defVal: String?): String {
        if (isDemo) return demo
        val value = JSONObject(settings).optString(field, "")
        if (value.isEmpty()) return defVal ?: throw Error("Empty ID")
        return value
    }

    override val isDemo: Boolean
        get() = settings == demoId

    @Deprecated("Not used")
    val isBlocked: Boolean
        get() = false

    override fun readSettings(): JSONObject {
        return JSONObject(settings)
    }

    override fun setLoadingModeDefault(mode: Int) {
        // Only modes 0 and 2 are replaced, so any other explicit mode is kept; the default of 2 is
        // always replaceable.
        if (load_mode == 0 || load_mode == 2) {
            load_mode = mode
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is MediationInfoData && net == other.net && label == other.label
    }

    // Uses only the fields compared in equals.
    override fun hashCode(): Int {
        var result = net.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String {
        return if (settings.isEmpty()) "$identifier with no data"
        else "$identifier with $settings"
    }
}
