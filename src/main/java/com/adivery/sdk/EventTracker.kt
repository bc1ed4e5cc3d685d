/*
 * Sends each tracking URL once, on the trackingClient executor. track hands the URL to sendEvent
 * asynchronously. A successful send records the URL as sent and clears the shared failure counter.
 * A failed send raises that counter, capped at five, and calls track again, so the URL is retried
 * until a send succeeds.
 */
package com.adivery.sdk

import com.adivery.sdk.TrackingManager.sendTracking
import com.adivery.sdk.TrackingManager.failureCount
import com.adivery.sdk.TrackingManager.trackingClient
import java.util.concurrent.CompletableFuture
import kotlin.math.min

class EventTracker {

    /**
     * Holds only URLs whose send succeeded; a URL is added after sendTracking returns, so one
     * still in flight is not yet listed.
     */
    private var sentEvents: MutableSet<String> = HashSet()

    private fun trackEvent(event: String) {
        if (sentEvents.contains(event)) {
            Logger.shared.debug("Event $event already sent")
            return
        } else {
            CompletableFuture.runAsync({ sendEvent(event, this) }, trackingClient)
        }
    }

    fun track(url: String) {
        trackEvent(url)
    }

    companion object {

        /**
         * Static so the retry can go back through tracker.track and its duplicate check.
         */
        private fun sendEvent(url: String, tracker: EventTracker) {
            try {
                sendTracking(url)
                tracker.sentEvents.add(url)
                Logger.shared.debug("submit event $url successful")
                // failureCount is shared by all trackers, so any success resets it.
                failureCount = 0
            } catch (e: Exception) {
                // count the failure (at most 5) and try again
                failureCount++
                failureCount = min(5, failureCount)
                tracker.track(url)
            }
        }

    }
}
