package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log

/**
 * Analytics events; no analytics service is joined, so they go to the log.
 */
object CASAnalytics {
    fun log(name: String, bundle: Bundle) {
        Log.v("CAS", "Analytics $name " + bundle.keySet().joinToString { "$it=${bundle.get(it)}" })
    }

    fun logError(type: String, action: String, reason: String) {
        Log.v("CAS", "Analytics error $type $action $reason")
    }
}
