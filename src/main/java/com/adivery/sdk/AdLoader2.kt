/*
 * Wraps a load task: start stores the callbacks, marks loading and runs the task with this loader,
 * which later reports its outcome through fail or succeed.
 */
package com.adivery.sdk

internal class AdLoader2(adLoaderTask: (AdLoader2) -> Unit) {
    private val task: (AdLoader2) -> Unit = adLoaderTask
    val isLoading: Boolean
        get() = loading

    var callbacks: LoaderCallbacks? = null
    fun start(callbacks: LoaderCallbacks) {
        this.callbacks = callbacks
        loading = true
        task.invoke(this)
    }

    fun fail(reason: String) {
        loading = false
        callbacks?.onFailed(reason)
    }

    fun succeed() {
        callbacks?.onLoaded()
    }

    interface LoaderCallbacks {
        fun onLoaded()
        fun onFailed(error: String)
    }

    var loading = false
}
