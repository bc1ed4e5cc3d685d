package com.adivery.sdk

import java.util.concurrent.TimeUnit

/**
 * The backoff is measured against the wall clock, so system clock changes shift it.
 */
internal class ExpiringPlacement(
    val placementId: String, private val backoffMinutes: Int,
    val active: Boolean
) {
    /**
     * Stays 0 until startBackoff, so elapsed time counts from the epoch.
     */
    var backoffStartedAt = 0L

    // true while less than backoffMinutes have passed since startBackoff
    val isInBackoff: Boolean
        get() {
            val elapsed = System.currentTimeMillis() - backoffStartedAt
            return elapsed < TimeUnit.MINUTES.toMillis(backoffMinutes.toLong())
        }

    fun startBackoff() {
        backoffStartedAt = System.currentTimeMillis()
    }

    override fun toString(): String {
        return "[" + placementId + ", " + backoffMinutes + ", " + isInBackoff
    }
}
