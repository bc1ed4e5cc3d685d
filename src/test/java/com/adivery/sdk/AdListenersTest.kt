/*
 * Checks how Adivery2 delivers events to its listeners, and how CappedAdListener passes loaded
 * events, with every test starting from Harness.configured(). The first test shows several things.
 * An app-wide listener hears every placement, while a placement listener hears only its own. A
 * second setPlacementListener replaces the first, and removed listeners hear nothing more. The
 * second test shows that adding the same listener twice still delivers each event once, and one
 * remove ends it. The third test wraps a directly driven AdController in CappedAdListener and
 * feeds it events by hand to check which ones pass. Later waits use a freshly added listener as
 * the sign that an event has been delivered.
 */
package com.adivery.sdk

import android.app.Application
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The listeners Adivery2 keeps, and CappedAdListener's rule for loaded events. */
@RunWith(RobolectricTestRunner::class)
class AdListenersTest {
    /**
     * Read from the instance after Harness.configured() has set it up in configure().
     */
    private val app: Application get() = Adivery.getInstance().application
    private val adivery get() = Adivery.getInstance()

    @Before
    fun configure() {
        Harness.configured()
    }

    @Test
    fun listenersReachTheirPlacementsUntilRemoved() {
        val all = mutableListOf<String>()
        val replaced = mutableListOf<String>()
        val current = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        val allListener = Recorder(all)
        adivery.setAdListener(allListener)
        adivery.setPlacementListener("demo-interstitial", Recorder(replaced))
        adivery.setPlacementListener("demo-interstitial", Recorder(current))
        adivery.setPlacementListener("demo-inactive", Recorder(cleared))
        // Removed at once; the prepare of this placement further down checks that its listener
        // hears nothing.
        adivery.removePlacementListener("demo-inactive")

        AdiveryUnity.prepareInterstitialAd(app, "demo-interstitial")
        AdiveryUnity.prepareRewardedAd(app, "demo-rewarded")
        // The two loaded events may arrive in either order, so the next line compares them as a
        // set.
        assertTrue(Harness.await { all.size == 2 })
        assertEquals(setOf("interstitial loaded demo-interstitial", "rewarded loaded demo-rewarded"), all.toSet())
        assertEquals(listOf("interstitial loaded demo-interstitial"), current)
        // Empty because the second setPlacementListener for this placement replaced this listener.
        assertEquals(emptyList<String>(), replaced)

        adivery.removeAdListener(allListener)
        val later = mutableListOf<String>()
        adivery.setAdListener(Recorder(later))
        // The later listener hearing this event shows that delivery has happened, so the checks
        // that all and cleared did not grow are not made too early.
        AdiveryUnity.prepareInterstitialAd(app, "demo-inactive")
        assertTrue(Harness.await { later.isNotEmpty() })
        assertEquals(2, all.size)
        assertEquals(emptyList<String>(), cleared)
    }

    @Test
    fun aListenerSetTwiceHearsEachEventOnceAndOneRemoveEndsIt() {
        val heard = mutableListOf<String>()
        val listener = Recorder(heard)
        adivery.setAdListener(listener)
        // The single entry expected at the end shows the second add did not duplicate delivery.
        adivery.setAdListener(listener)
        AdiveryUnity.prepareInterstitialAd(app, "unknown-1")
        assertTrue(Harness.await { heard.isNotEmpty() })
        adivery.removeAdListener(listener)
        val later = mutableListOf<String>()
        adivery.setAdListener(Recorder(later))
        // Only the new listener waits for this event, so the removed one can be checked afterwards
        // to have stayed at one entry.
        AdiveryUnity.prepareInterstitialAd(app, "unknown-2")
        assertTrue(Harness.await { later.isNotEmpty() })
        assertEquals(listOf("log unknown-1 Placement id not active"), heard)
    }

    @Test
    fun cappedListenerPassesOneLoadedPerReadyAdAndAnnouncesTheNextAfterAClose() {
        val p = "demo-interstitial"
        // A separate controller over the instance's capper, loaded directly so the test controls
        // which events reach the capped listener.
        val controller = AdController(adivery.impressionCapper!!, adivery)
        controller.loadInterstitial(app, p)
        assertTrue(Harness.await { controller.isReady(p) })
        val heard = mutableListOf<String>()
        val capped = CappedAdListener(Recorder(heard), controller)

        // Trace: the first loaded passes and the repeat is dropped. Shown passes, and the loaded
        // that follows it is dropped. The close passes and is followed by a new loaded, giving
        // loaded, shown, closed, loaded.
        capped.onInterstitialAdLoaded(p)
        capped.onInterstitialAdLoaded(p)
        capped.onInterstitialAdShown(p)
        capped.onInterstitialAdLoaded(p)
        capped.onInterstitialAdClosed(p) // another ad is ready: announced

        assertEquals(listOf("loaded", "shown", "closed", "loaded").map { "interstitial $it $p" }, heard)
    }
}
