/*
 * Forwards show events to one AdCallback: each dispatch reads the current callback, then posts the
 * call to the main thread, where a throwing callback is only logged. The target is captured when
 * the event is dispatched, so swapping the callback later does not redirect events already queued.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CASHandler

/**
 * Hands a manager's show events to the app's callback on the main thread.
 */
internal class AgentEventDispatcher {
    @Volatile
    private var callback: AdCallback? = null

    fun getCallback(): AdCallback? = callback

    fun setCallback(callback: AdCallback?) {
        this.callback = callback
    }

    fun dispatchShown(handler: AdStatusHandler) = dispatch { it.onShown(handler) }

    fun dispatchClick() = dispatch { it.onClicked() }

    fun dispatchComplete() = dispatch { it.onComplete() }

    fun dispatchClosed() = dispatch { it.onClosed() }

    fun dispatchShowFailed(message: String) = dispatch { it.onShowFailed(message) }

    private fun dispatch(event: (AdCallback) -> Unit) {
        // With no callback set, the event is dropped rather than kept for a later callback.
        val target = callback ?: return
        CASHandler.main {
            try {
                event(target)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched AdCallback", e)
            }
        }
    }

    companion object {
        /**
         * Reports a show failure to a given callback through a throwaway dispatcher, with no
         * manager needed.
         */
        fun error(callback: AdCallback?, message: String) {
            Log.w("CAS", "Show failed: $message")
            AgentEventDispatcher().apply { setCallback(callback) }.dispatchShowFailed(message)
        }
    }
}
