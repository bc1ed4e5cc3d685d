package com.adivery.sdk

/**
 * Hands the Unity plug-in's calls to the main thread.
 */
object MainThreadRunner {
    @JvmStatic
    fun run(runnable: Runnable) {
        runOnMainThread(runnable)
    }
}
