/*
 * Creates one cached thread pool lazily on first use and hands the same pool to every caller.
 */
package com.adivery.sdk

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Executors2 {
    private val pool: ExecutorService by lazy { Executors.newCachedThreadPool() }

    @JvmStatic
    fun getExecutor(): ExecutorService = pool
}
