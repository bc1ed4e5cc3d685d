/*
 * Tests the load arbitration in NetworkChainTracker, CallbackRegistry and ViewTracker. Each wrap
 * or register call returns a listener for one network, in priority order, over a shared target.
 * The tests fire these listeners out of order and record in heard what reaches the target. The
 * last test drives ViewTracker with both the main looper's clock and real sleeps, checking that it
 * reports only after the view has stayed visible for the required time.
 */
package com.adivery.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules banner and native loads rest on: chain order, all-failed, first loaded, visibility. */
@RunWith(RobolectricTestRunner::class)
class ChainRulesTest {
    private val heard = mutableListOf<String>()
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()

    @Test
    fun bannerChainPassesAViewOnlyFromAnEarlierNetworkAndFailsWhenAllFailed() {
        val tracker = NetworkChainTracker()
        val target = object : AdListenerAdapter() {
            override fun onAdViewReady(adView: View) { heard += adView.tag as String }
            override fun onAdLoadFailed(reason: String) { heard += "failed $reason" }
        }
        // Wrapped in the order A, B, C, so A ranks first.
        val (first, second, third) = listOf("A", "B", "C").map { tracker.wrap(target, it) }
        second.onAdViewReady(View(activity).apply { tag = "B" })
        third.onAdViewReady(View(activity).apply { tag = "C" })
        first.onAdViewReady(View(activity).apply { tag = "A" })
        // B passes as the first view. C is dropped because B, which ranks earlier, already
        // delivered. A still passes because it ranks above B.
        assertEquals(listOf("B", "A"), heard)

        val failing = NetworkChainTracker()
        val (x, y) = listOf("X", "Y").map { failing.wrap(target, it) }
        heard.clear()
        // One failure out of two is not reported; the target hears only when every network has
        // failed, and then with the last reason.
        x.onAdLoadFailed("x")
        assertEquals(emptyList<String>(), heard)
        y.onAdLoadFailed("y")
        assertEquals(listOf("failed y"), heard)
    }

    @Test
    fun nativeRegistryPassesTheFirstLoadAndLaterOnlyFromAnEarlierNetwork() {
        val registry = CallbackRegistry()
        val target = object : FullscreenAdListener() {
            override fun onAdLoaded(ad: Ad2) { heard += ad.toString() }
            override fun onAdLoadFailed(reason: String) { heard += "failed $reason" }
        }
        fun ad(name: String) = object : Ad2() { override fun toString() = name }
        val (first, second, third) = listOf("A", "B", "C").map { registry.register(target, it) }
        second.onAdLoaded(ad("B"))
        third.onAdLoaded(ad("C"))
        first.onAdLoaded(ad("A"))
        // Same rule as the banner chain: the first load passes, and a later one passes only from a
        // network ranked earlier.
        assertEquals(listOf("B", "A"), heard)
        heard.clear()
        first.onAdLoadFailed("a")
        second.onAdLoadFailed("b")
        assertEquals(emptyList<String>(), heard)
        // Only the third and last failure reaches the target, carrying its own reason.
        third.onAdLoadFailed("c")
        assertEquals(listOf("failed c"), heard)
    }

    @Test
    fun viewTrackerReportsOnlyAfterTheViewStayedVisibleLongEnough() {
        val view = View(activity)
        activity.setContentView(view)
        controller.windowFocusChanged(true)
        view.visibility = View.INVISIBLE
        // Asks for 1000 ms with at least 0.9 of the view visible.
        ViewTracker.instance.startTracking(view, 1000, 0.9f, object : ViewTracker.ViewTrackingListener {
            override fun onViewShown() { heard += "shown" }
            override fun onViewTrackingFinished() { heard += "finished" }
        })
        runFor(600)
        // 600 ms while invisible reports nothing.
        assertEquals(emptyList<String>(), heard)
        view.visibility = View.VISIBLE
        runFor(100)
        // 100 ms visible is far short of the 1000 ms required.
        assertEquals(emptyList<String>(), heard)
        runFor(1200)
        // After 1300 ms visible, shown and then finished arrive once each.
        assertEquals(listOf("shown", "finished"), heard)
    }

    private fun runFor(ms: Long) {
        // Advances in 50 ms steps, idling the looper's clock and sleeping for the same time, so
        // code reading either clock sees it pass; 600 ms is 12 steps.
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
}
