package com.cleversolutions.basement

import android.os.Handler

/**
 * A posted task that can be cancelled before it runs.
 */
class CASJob internal constructor(private val handler: Handler, private val task: Runnable) {
    fun cancel() {
        handler.removeCallbacks(task)
    }
}
