package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The threads of the SDK: the main thread, the SDK's own worker thread and an IO thread.
 */
object CASHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var selfThreadHandler: Handler? = null
    private var ioThreadHandler: Handler? = null

    // A host may quit the threads' loopers (a test host does between tests): they start anew.
    private val selfHandler: Handler
        @Synchronized get() = alive(selfThreadHandler) ?: startThread("CAS").also { selfThreadHandler = it }
    private val ioHandler: Handler
        @Synchronized get() = alive(ioThreadHandler) ?: startThread("CAS IO").also { ioThreadHandler = it }

    private fun alive(handler: Handler?) = handler?.takeIf { it.looper.thread.isAlive }

    private fun startThread(name: String) = Handler(HandlerThread(name).apply { start() }.looper)

    @Volatile
    private var connectivity: ConnectivityManager? = null

    val selfLooper: Looper
        get() = selfHandler.looper

    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun main(delayMillis: Long, task: Runnable) {
        mainHandler.postDelayed(task, delayMillis)
    }

    /**
     * Runs the task now when called on the worker thread, else posts it there.
     */
    fun self(task: Runnable) {
        val handler = selfHandler
        if (Looper.myLooper() == handler.looper) task.run() else handler.post(task)
    }

    fun post(task: Runnable): CASJob = post(0, task)

    fun post(delayMillis: Long, task: Runnable): CASJob {
        val handler = selfHandler
        handler.postDelayed(task, delayMillis)
        return CASJob(handler, task)
    }

    fun postIO(task: Runnable) {
        ioHandler.post(task)
    }

    fun postIO(delayMillis: Long, task: Runnable) {
        ioHandler.postDelayed(task, delayMillis)
    }

    /**
     * Runs the action on the worker thread every interval for as long as it answers true.
     */
    fun repeating(intervalMillis: Long, action: () -> Boolean): CASJob {
        val handler = selfHandler
        val task = object : Runnable {
            override fun run() {
                if (action()) handler.postDelayed(this, intervalMillis)
            }
        }
        handler.postDelayed(task, intervalMillis)
        return CASJob(handler, task)
    }

    /**
     * Answers true until a network monitor is started, then the state of the active network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = connectivity ?: return true
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun startNetworkMonitor(context: Context) {
        connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
}
