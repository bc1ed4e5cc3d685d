package com.adivery.sdk

import android.content.Context

/**
 * With retryOnFailure false, a failed fetch or cleanup clears the pending flag instead of
 * retrying.
 */
abstract class BaseAdLoader2<T : Any, in S : Context>(private val retryOnFailure: Boolean = true) {
    protected var fetchPending = false
    var data: T? = null

    abstract fun createFetchTask(): Task<Void>

    abstract fun createCleanupTask(): Task<Void>?

    abstract fun prepare()

    fun setResult(resultData: T?) {
        data = resultData
    }

    abstract fun isReady(): Boolean

    abstract fun handleError(errorMessage: String)

    /**
     * Consume available ad.
     */
    open fun consume(callback: () -> Unit = {}) {}

    abstract fun show(context: S, callback: () -> Unit = {})

    /**
     * Fetches only while fetchPending is set; failures go to onFetchError.
     */
    fun consumeIfPending() {
        if (fetchPending)
            createFetchTask()
                .thenAccept { }
                .exceptionally { onFetchError(it) }
    }

    fun retryFetch() {
        if (!retryOnFailure) {
            clearFetchPending()
            return
        }

        // The retry runs immediately on the shared executor, with no delay or attempt limit.
        Executors2.getExecutor().execute { consumeIfPending() }
    }

    fun prepareAndConsume() {
        prepare()
        consumeIfPending()
    }

    fun runCleanup() {
        // A successful cleanup sets fetchPending, forcing a new fetch.
        createCleanupTask()?.thenRun {
            fetchPending = true
            consumeIfPending()
        }?.exceptionally { onCleanupError(it) }
    }

    fun clearFetchPending() {
        fetchPending = false
    }

    private fun onCleanupError(throwable: Throwable): Void? {
        handleError(throwable.cause?.message ?: throwable.message ?: "Internal error")
        throwable.printStackTrace()

        // A cleanup whose cause is SdkWrappedException stops. Any other failure reruns cleanup
        // while retries are on.
        if (throwable.cause is SdkWrappedException) {
            clearFetchPending()
        } else {
            if (!retryOnFailure) {
                clearFetchPending()
                return null
            }

            Executors2.getExecutor().execute { runCleanup() }
        }

        return null
    }

    private fun onFetchError(throwable: Throwable): Void? {
        // Argument and wrapped SDK errors, which arrive as the cause, are final; any other error is retried.
        if (throwable.cause is AdArgumentException || throwable.cause is SdkWrappedException) {
            Logger.shared.debug("Zentro hard exception")
            clearFetchPending()
        } else {
            Logger.shared.debugWithError("fetch error", throwable)
            retryFetch()
        }

        return null
    }
}
