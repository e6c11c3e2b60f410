/*
 * Keeps a weak reference to the latest activity plus the application and serves them as the SDK's
 * context source, and forwards activity lifecycle calls to the managers attached to it. register
 * has to run first, since context and application throw until an application is known. Every
 * activity resume or pause resumes or pauses each live attached manager. A count of started
 * activities detects the app leaving and coming back, and the return is passed to ManagerRegistry.
 * Managers are held weakly and the list is only touched under the object's lock.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.cleversolutions.ads.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Tracks the app's current activity, and pauses and resumes the attached managers with it.
 */
internal object LifecycleHandler : ContextService, Application.ActivityLifecycleCallbacks {
    private var app: Application? = null
    private var current = WeakReference<Activity>(null)
    private val managers = mutableListOf<WeakReference<MediationManagerImpl>>()
    private var startedCount = 0
    private var leftApp = false

    val contextOrNull: Context?
        get() = current.get() ?: app

    override val context: Context
        get() = contextOrNull ?: throw IllegalStateException("CAS is not initialized")

    override val application: Application
        get() = app ?: throw IllegalStateException("CAS is not initialized")

    override val activity: Activity
        get() = activityOrNull ?: throw ActivityNotFoundException("No resumed activity")

    override val activityOrNull: Activity?
        get() = current.get()?.takeUnless { it.isFinishing }

    /**
     * The app manifest meta-data value for the key, or null.
     */
    @Suppress("DEPRECATION")
    fun getMetaData(key: String): String? = try {
        // Any failure, including context throwing before registration, gives null instead of an
        // exception.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString()
    } catch (e: Throwable) {
        null
    }

    fun register(context: Context) {
        // Callbacks stay registered with one application only: a new application takes them over,
        // and registering the same one again is skipped.
        val application = context.applicationContext as Application
        if (app !== application) {
            app?.unregisterActivityLifecycleCallbacks(this)
            application.registerActivityLifecycleCallbacks(this)
            app = application
        }
        if (context is Activity) current = WeakReference(context)
    }

    @Synchronized
    fun attachManager(manager: MediationManagerImpl) {
        // Duplicates are ignored, so a manager attached twice is still resumed only once per
        // event.
        if (managers.none { it.get() === manager }) managers += WeakReference(manager)
    }

    @Synchronized
    fun detachManager(manager: MediationManagerImpl) {
        // Entries whose manager has been collected are pruned on the same pass.
        managers.removeAll { it.get() == null || it.get() === manager }
    }

    /**
     * A snapshot taken under the lock, so managers are called outside it and may attach or detach
     * meanwhile.
     */
    private fun attached(): List<MediationManagerImpl> = synchronized(this) { managers.mapNotNull { it.get() } }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        current = WeakReference(activity)
    }

    /**
     * The app comes back to the front when its first activity starts after all had stopped.
     */
    override fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
        // Example: with one activity, a stop takes the count to 0 and sets leftApp, and the next
        // start finds 0 with leftApp set, so the return fires once. Moving between two activities
        // starts the second before the first stops, so the count never reaches 0.
        if (startedCount++ == 0 && leftApp) {
            leftApp = false
            ManagerRegistry.onAppReturn(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        attached().forEach { it.onResume() }
    }

    override fun onActivityPaused(activity: Activity) {
        attached().forEach { it.onPause() }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard stops the count from going below zero for activities started before
        // registration.
        if (startedCount > 0 && --startedCount == 0) leftApp = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when it is the current one, so a late destroy of an older activity leaves
        // the newer reference alone.
        if (current.get() === activity) current = WeakReference(null)
    }
}
