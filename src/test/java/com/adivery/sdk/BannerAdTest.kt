/*
 * Tests AdiveryBannerAdView against the back end. banner() configures the SDK once and puts a
 * fresh view into a new activity, with the LARGE_BANNER size and a listener that appends to
 * events. Each test then loads the view and waits on the main looper. The assertions cover the
 * loaded and clicked callbacks, exactly one error per failed load, a load without a placement id
 * that does nothing, and the sandbox size chosen for SMART_BANNER.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import com.adivery.sdk.plugins.unity.BannerCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A banner view loads the stand-in's banner, reports loaded and clicked, or an error. */
@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * An ordered record of callbacks; onError drops the reason, so tests compare only the sequence
     * of events.
     */
    private val events = mutableListOf<String>()
    private val listener = object : BannerCallback {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdClicked() { events += "clicked" }
        override fun onError(reason: String?) { events += "error" }
    }

    private fun banner(placementId: String?): AdiveryBannerAdView {
        Harness.configured()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdiveryBannerAdView(activity)
        activity.setContentView(view)
        // A null placementId leaves the id unset, which the no-placement test relies on.
        placementId?.let { view.setPlacementId(it) }
        view.setBannerSize(BannerSize.LARGE_BANNER)
        view.setBannerAdListener(listener)
        return view
    }

    @Test
    fun bannerLoadsIntoTheViewAndReportsClicks() {
        val view = banner("demo-banner")
        view.loadAd()
        assertTrue(Harness.await { view.childCount == 1 })
        assertEquals(listOf("loaded"), events)
        // The loaded banner sits in the view as a FrameLayout whose first child is the AdSandbox.
        val frame = view.getChildAt(0) as android.widget.FrameLayout
        val sandbox = frame.getChildAt(0) as com.adivery.sdk.networks.adivery.AdSandbox
        val density = view.resources.displayMetrics.density
        // LARGE_BANNER is expected at 320 by 100 dp, so the pixel size scales with density; at
        // density 2 that is 640 by 200.
        assertEquals((320 * density).toInt() to (100 * density).toInt(), sandbox.layoutParams.width to sandbox.layoutParams.height)
        // Robolectric keeps the JavaScript interface registered as Environment, and calling it
        // here plays the part of the ad's script.
        val bridge = org.robolectric.Shadows.shadowOf(sandbox).getJavascriptInterface("Environment")
            as com.adivery.sdk.networks.adivery.AdSandbox.AdSandboxInterface
        bridge.onAdClicked()
        assertTrue(Harness.await { events.size == 2 })
        assertEquals(listOf("loaded", "clicked"), events)
    }

    @Test
    fun unknownPlacementOrFailingNetworkReportsOneError() {
        for (placementId in listOf("no-such-placement", "demo-banner-nofill")) {
            events.clear()
            // Without retries the no-fill placement is not fetched again and again for the rest of the class.
            banner(placementId).apply { retryOnError = false }.loadAd()
            // The condition is never true, so this waits the full three seconds and would catch a
            // second error call.
            Harness.await(3000) { false }
            assertEquals(placementId, listOf("error"), events)
        }
    }

    @Test
    fun loadAdWithoutPlacementIdDoesNothing() {
        val view = banner(null)
        view.loadAd()
        // Waits the full second so that any late child or callback would show up.
        Harness.await(1000) { false }
        assertEquals(0, view.childCount)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun smartBannerTakesTheScreenWidthAndAHeightByScreenTier() {
        // Both screens are 400 dp wide at xhdpi (density 2), so the width is 800 px. The expected
        // heights are 100 px at 700 dp tall and 180 px at 800 dp, that is 50 dp and 90 dp.
        for ((qualifiers, size) in listOf("w400dp-h700dp-xhdpi" to (800 to 100), "w400dp-h800dp-xhdpi" to (800 to 180))) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            val view = banner("demo-banner")
            view.setBannerSize(BannerSize.SMART_BANNER)
            view.loadAd()
            assertTrue(Harness.await { view.childCount == 1 })
            val sandbox = (view.getChildAt(0) as android.widget.FrameLayout).getChildAt(0)
            assertEquals(qualifiers, size, sandbox.layoutParams.width to sandbox.layoutParams.height)
        }
    }
}
