package com.cleversolutions.internal

import java.lang.ref.WeakReference
import java.net.URL

/**
 * Retries a remote settings load for a manager that still exists.
 */
internal class DelayedUrlTask(
    private val manager: WeakReference<MediationManagerImpl>,
    private val url: URL
) : Runnable {
    override fun run() {
        manager.get()?.loadSettingsFromUrl(url)
    }
}
