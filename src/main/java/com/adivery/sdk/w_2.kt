package com.adivery.sdk

/**
 * Hands the Unity plug-in's calls to the main thread.
 */
object w_2 {
    @JvmStatic
    fun b(runnable: Runnable) {
        runOnMainThread(runnable)
    }
}
