package com.adivery.sdk

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** An interstitial from AdiveryUnity: load, show in AdActivity's sandbox, the bridge's events; the rules around showing. */
@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    /** The SDK keeps the first test's application (and starts activities on it), so every test uses that one. */
    private val app: Application get() = Adivery.getInstance().application
    private val heard = mutableListOf<String>()
    private val placement = "demo-interstitial"

    @Before
    fun configure() {
        Harness.configured().setAdListener(Recorder(heard))
    }

    /** Lets the 10 s show throttle run out on the main looper's clock. */
    @After
    fun endThrottle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))

    private fun loaded(id: String) = AdiveryUnity.prepareInterstitialAd(app, id).let { Harness.await { AdiveryUnity.isLoaded(id) } }

    /** Shows the placement and opens the AdActivity it starts (only in the class's first test method, see above). */
    private fun show(id: String): AdActivity {
        AdiveryUnity.showAd(id)
        assertTrue(Harness.await { shadowOf(app).peekNextStartedActivity() != null })
        return Robolectric.buildActivity(AdActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun interstitialLoadsShowsInTheSandboxAndCloses() {
        assertTrue(loaded(placement))
        assertEquals(listOf("interstitial loaded $placement"), heard)
        val image = Harness.backend.baseUrl().replace("api/v1/", "files/image.png")
        assertTrue(VideoCache.isCached(image))

        val activity = show(placement)
        val sandbox = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as AdSandbox
        assertTrue(shadowOf(sandbox).lastLoadedUrl.endsWith("/files/ad.html"))
        // No JavaScript runs here: call the bridge as the bundle would.
        val bridge = Harness.bridge(activity)
        bridge.onAdShown()
        bridge.onAdClicked()
        bridge.openLandingUrl()
        bridge.onAdClosed()
        Harness.await(1000) { false }

        assertEquals(listOf("loaded", "shown", "clicked", "closed").map { "interstitial $it $placement" }, heard.take(4))
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("/landing/$placement"))
        assertTrue(activity.isFinishing)
    }

    /** Refusals are seen in the log only: an activity started by a later test method lands on the first test's application. */
    @Test
    fun impressionCapRefusesAtShowTimeAndAShowWithinTenSecondsIsDropped() {
        assertTrue(loaded(placement))
        val capper = Adivery.getInstance().impressionCapper!!
        repeat(20) { capper.recordImpression(placement) } // the data's cap: 20 an hour
        val refused = "log $placement Impression cap exceeded"
        try {
            AdiveryUnity.showAd(placement)
            assertTrue(Harness.await { heard.contains(refused) })
            assertTrue(Harness.await { AdiveryUnity.isLoaded(placement) }) // the refused ad stays

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            AdiveryUnity.showAd(placement)
            Harness.await(1000) { false }
            assertEquals(1, heard.count { it == refused })

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            AdiveryUnity.showAd(placement)
            assertTrue(Harness.await { heard.count { it == refused } == 2 })
        } finally {
            capper.records.clear()
        }
    }

    @Test
    fun anUnreachableBackEndIsAskedAgainOnlyAfterTheRetryDelay() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val connections = AtomicInteger()
            thread(isDaemon = true) { while (true) server.accept().use { connections.incrementAndGet() } }
            System.setProperty("adivery.endpoint", "http://127.0.0.1:${server.localPort}/api/v1/")
            try {
                AdiveryUnity.prepareInterstitialAd(app, "offline")
                assertTrue(Harness.await { connections.get() > 0 })
                Harness.await(2000) { false }
                assertTrue(connections.get() <= 2) // HttpURLConnection may repeat a dropped POST once
            } finally {
                System.setProperty("adivery.endpoint", Harness.backend.baseUrl())
            }
        }
    }

    @Test
    fun anInactivePlacementReachesTheLogWithTheBackEndsReason() {
        assertFalse(loaded("demo-inactive"))
        assertEquals("log demo-inactive Placement id not active", heard.first())
    }
}

/** Writes each event the listener hears as "<format> <event> <placement>[ rewarded]" or "log <placement> <message>". */
internal class Recorder(private val heard: MutableList<String>) : AdListener() {
    override fun onInterstitialAdLoaded(placementId: String) { heard += "interstitial loaded $placementId" }
    override fun onInterstitialAdShown(placementId: String) { heard += "interstitial shown $placementId" }
    override fun onInterstitialAdClicked(placementId: String) { heard += "interstitial clicked $placementId" }
    override fun onInterstitialAdClosed(placementId: String) { heard += "interstitial closed $placementId" }
    override fun onRewardedAdLoaded(placementId: String) { heard += "rewarded loaded $placementId" }
    override fun onRewardedAdShown(placementId: String) { heard += "rewarded shown $placementId" }
    override fun onRewardedAdClicked(placementId: String) { heard += "rewarded clicked $placementId" }
    override fun onRewardedAdClosed(placementId: String, rewarded: Boolean) { heard += "rewarded closed $placementId $rewarded" }
    override fun log(placementId: String, message: String) { heard += "log $placementId $message" }
}
