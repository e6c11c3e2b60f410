package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

interface ContextService {
    val context: Context
    val application: Application

    /**
     * The current activity; throws ActivityNotFoundException when there is none.
     */
    val activity: Activity
    val activityOrNull: Activity?
}
