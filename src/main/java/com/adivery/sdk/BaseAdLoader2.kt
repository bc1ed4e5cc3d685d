package com.adivery.sdk

import android.content.Context
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * With retryOnFailure false, a failed fetch or cleanup clears the pending flag instead of
 * retrying.
 */
abstract class BaseAdLoader2<T : Any, in S : Context>(private val retryOnFailure: Boolean = true) {
    protected var fetchPending = false
    var data: T? = null

    abstract fun createFetchTask(): CompletableFuture<Void>

    abstract fun createCleanupTask(): CompletableFuture<Void>?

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

        // The retry runs on the shared executor after RETRY_DELAY_SECONDS, with no attempt limit.
        retryExecutor.execute { consumeIfPending() }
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

        // A cleanup whose cause is SdkWrappedException stops. Any other failure reruns cleanup,
        // after the retry delay, while retries are on.
        if (throwable.cause is SdkWrappedException) {
            clearFetchPending()
        } else {
            if (!retryOnFailure) {
                clearFetchPending()
                return null
            }

            retryExecutor.execute { runCleanup() }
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

    private companion object {
        const val RETRY_DELAY_SECONDS = 5L

        /** Runs a retry on the shared executor once the delay has passed, so failing loads do not spin. */
        val retryExecutor: Executor =
            CompletableFuture.delayedExecutor(RETRY_DELAY_SECONDS, TimeUnit.SECONDS, Executors2.getExecutor())
    }
}
