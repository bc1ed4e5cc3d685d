/*
 * Runs tracking tasks one at a time on a single worker fed from TrackingManager's shared queue.
 * Each task is delayed by exponential backoff from the current failure count, plus jitter.
 */
package com.adivery.sdk

import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal class DelayedExecutor :
    ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, TrackingManager.taskQueue) {

    override fun execute(command: Runnable?) {
        if (command == null)
            return

        val delay: Long

        synchronized(TrackingManager.queueLock) {
            val failureCount = TrackingManager.failureCount

            // Backoff: a failureCount of 3 gives 2^3 * 1000 = 8000 ms plus jitter(8000). A
            // failureCount of 0 gives jitter(1000) only.
            val delayDuration = if (failureCount > 0) {
                (2.0).pow(failureCount).toLong() * 1000
            } else {
                0L
            }

            delay = delayDuration + jitter(if (delayDuration > 0) delayDuration else 1000).toLong()
        }

        // The sleep happens on the worker, so with one thread each delay also holds back every
        // queued task behind it. The delay is fixed when the task is submitted, and an interrupt
        // still runs the command.
        super.execute {
            runAfterDelay(delay, command)
        }
    }

    companion object {
        fun runAfterDelay(delay: Long, command: Runnable) {
            if (delay > 0) {
                try {
                    Thread.sleep(delay)
                } catch (ignored: InterruptedException) {
                }
            }

            command.run()
        }
    }
}
