package com.adivery.sdk

import java.util.concurrent.TimeUnit

/**
 * Expiry is measured against the wall clock, so system clock changes shift it.
 */
internal class ExpiringPlacement(
    val placementId: String, private val ttlMinutes: Int,
    val autoRefresh: Boolean
) {
    /**
     * Stays 0 until markLoaded, so elapsed time counts from the epoch.
     */
    var loadedAt = 0L

    // true while less than ttlMinutes have passed since markLoaded
    val isExpired: Boolean
        get() {
            val elapsed = System.currentTimeMillis() - loadedAt
            return elapsed < TimeUnit.MINUTES.toMillis(ttlMinutes.toLong())
        }

    fun markLoaded() {
        loadedAt = System.currentTimeMillis()
    }

    override fun toString(): String {
        return "[" + placementId + ", " + ttlMinutes + ", " + isExpired
    }
}
