/*
 * Tracks each view's visibility with one self-reposting Runnable per view, stored in a WeakHashMap
 * so the map alone does not keep a view alive. startTracking replaces any earlier tracker for the
 * view and runs the new one at once. Each run resets its timer when the view drops below
 * minVisibleFraction, and reposts itself every 100 ms until the view has stayed visible for
 * minTimeMs. stopTracking removes the view's entry, and a run that finds its entry gone or
 * replaced ends without reposting.
 */
package com.adivery.sdk

import android.view.View
import java.util.WeakHashMap

/**
 * Polls a view's visibility on the main thread. Once the view has stayed sufficiently visible for
 * minTimeMs, the listener hears onViewShown and then onViewTrackingFinished.
 */
internal class ViewTracker private constructor() {
    private val trackers = WeakHashMap<View, Runnable>()

    interface ViewTrackingListener {
        fun onViewShown()
        fun onViewTrackingFinished()
    }

    fun startTracking(view: View, minTimeMs: Long, minVisibleFraction: Float, listener: ViewTrackingListener) {
        runOnMainThread {
            val tracker = object : Runnable {
                // Zero means the view is not yet visible. With minTimeMs 1000 and the view first
                // visible at time t, the run at t+1000 or later fires; because polls come every
                // 100 ms, the event can be up to one interval late.
                var visibleSince = 0L

                override fun run() {
                    // A stopped or replaced tracker does nothing more.
                    if (trackers[view] !== this) return
                    if (view.isViewSufficientlyVisible(minVisibleFraction)) {
                        val now = System.currentTimeMillis()
                        if (visibleSince == 0L) visibleSince = now
                        if (now - visibleSince >= minTimeMs) {
                            // The entry is removed before the listener runs, so the tracker stops
                            // and the listener may start tracking the view again.
                            trackers.remove(view)
                            listener.onViewShown()
                            listener.onViewTrackingFinished()
                            return
                        }
                    } else {
                        visibleSince = 0L
                    }
                    postDelayedOnMainThread(this, POLL_INTERVAL_MS)
                }
            }
            trackers[view] = tracker
            tracker.run()
        }
    }

    fun stopTracking(view: View) {
        runOnMainThread { trackers.remove(view) }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 100L

        /**
         * The constructor is private, so this one instance holds the tracker map for every tracked
         * view.
         */
        val instance = ViewTracker()
    }
}
