/*
 * Runs ad requests in two stages: an installation step on one thread pool, then the ad request on
 * another once installation finishes, with IP checks on a third pool. Failures are counted per
 * placement and overall under one lock. Each request sends its placement's count, and a success
 * resets the counts.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.AdRequest2.AdResponse
import com.adivery.sdk.IpStatusFetcher.IpStatus
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

/**
 * Coordinates ad requests, placements, and lifecycle management.
 */
internal object AdRequestManager {

    private val lock = ReentrantLock()
    /**
     * Per-placement failure counts, read and written only inside synchronized(lock); a placement
     * with no entry counts as 0.
     */
    private val failureCounts: MutableMap<String, Int> = HashMap()

    private val installationExecutor = Executors.newCachedThreadPool()
    private val adRequestExecutor = Executors.newCachedThreadPool()
    private val verificationExecutor = Executors.newCachedThreadPool()

    /**
     * Failures across all placements, capped at 8 and zeroed by any successful request.
     */
    private var consecutiveFailures = 0

    /**
     * Performs request ad.
     */
    internal fun requestAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        count: Int
    ): CompletableFuture<AdResponse> {

        // A null appId becomes an empty string.
        val appId = adivery.appId ?: ""

        // If installation fails, the returned future completes exceptionally and createAdRequest
        // never runs.
        return installSdk(context, appId, adivery)
            .thenApplyAsync({
                createAdRequest(context, placementType, placementId, adivery, count)
            }, adRequestExecutor)
    }

    /**
     * Installs sdk.
     */
    internal fun installSdk(context: Context, appId: String, adivery: Adivery2): CompletableFuture<Void> =
        CompletableFuture.runAsync({ runInstallation(context, appId) }, installationExecutor)

    /**
     * Invokes the installation runner.
     */
    private fun runInstallation(context: Context, appId: String) {
        InstallationManager(context, appId).requestInstallation()
    }

    /**
     * Checks whether ip verified.
     */
    fun checkIpVerified(): CompletableFuture<IpStatus> =
        CompletableFuture<IpStatus>().completeAsync({ verifyIp() }, verificationExecutor)

    /**
     * Builds and executes ad request.
     */
    private fun createAdRequest(
        context: Context,
        adType: String,
        placementId: String,
        adivery: Adivery2,
        count: Int
    ): AdResponse {
        try {
            // The lock is held only to read the count, not during the network request. Example:
            // after two failed requests for a placement, the next one is built with failCount 2.
            val failCount = synchronized(lock) { failureCounts.getOrDefault(placementId, 0) }
            val response = AdRequest2(context, adType, placementId, adivery.userId, count, failCount)
                .requestAd()
            resetFailures(placementId)
            return response
        } catch (e: Exception) {
            recordFailure(placementId)
            // Rethrown after counting, so the future from requestAd completes exceptionally.
            throw e
        }
    }

    /**
     * Resets the failure counters for a placement.
     */
    private fun resetFailures(placementId: String) {
        synchronized(lock) {
            consecutiveFailures = 0
            failureCounts[placementId] = 0
        }
    }

    /**
     * Verifies ip.
     */
    private fun verifyIp(): IpStatus = IpStatusFetcher().fetchStatus()

    /**
     * Records failure.
     */
    private fun recordFailure(placementId: String) {
        synchronized(lock) {
            // Example: ten failures in a row leave consecutiveFailures at 8 and the placement's
            // count at 10.
            consecutiveFailures = min(8, consecutiveFailures + 1)
            failureCounts[placementId] = failureCounts.getOrDefault(placementId, 0) + 1
        }
    }
}
