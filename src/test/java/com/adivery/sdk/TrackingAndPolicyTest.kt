/*
 * Runs under Robolectric against the shared Harness back end, where Harness.received() gives the
 * logged request paths and Harness.await polls a condition until it holds or times out. These
 * tests never clear that log, so each count filters on a path that only one test uses. The retry
 * test opens its own loopback ServerSocket so that it controls which connections fail.
 */
package com.adivery.sdk

import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Tracking urls, the media cache, the ADIVERY placement policy's backoff and the race stream's order. */
@RunWith(RobolectricTestRunner::class)
class TrackingAndPolicyTest {
    private val files get() = Harness.backend.baseUrl().replace("api/v1/", "")

    @Test
    fun aTrackingUrlIsSentOnce() {
        val url = files + "track/demo/once"
        val tracker = EventTracker()
        tracker.track(url)
        // The first send must arrive before tracking again, or a slow first request could also
        // give a count of 1.
        assertTrue(Harness.await { "/track/demo/once" in Harness.received() })
        tracker.track(url)
        // Gives a second send, if one was made, time to arrive.
        Thread.sleep(1500)
        assertEquals(1, Harness.received().count { it == "/track/demo/once" })
    }

    @Test
    fun aFailedTrackingUrlIsRetriedWithBackOff() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            // Drops every connection for 1.5 s, then answers.
            val connections = CopyOnWriteArrayList<Long>()
            thread(isDaemon = true) {
                // Until 1.5 s have passed since the first connection, each socket is closed with
                // no answer, which the client sees as a failure.
                while (true) server.accept().use { s ->
                    connections += System.currentTimeMillis()
                    // E.g. first connection at 0 ms and retry at 1800 ms: 1800 ≥ 1500, so the
                    // retry gets a 200 and the thread ends.
                    if (System.currentTimeMillis() - connections[0] >= 1500) {
                        s.getInputStream().read(ByteArray(4096))
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        return@thread
                    }
                }
            }
            EventTracker().track("http://127.0.0.1:${server.localPort}/t")
            assertTrue(Harness.await(15_000) { connections.size > 0 && connections.last() - connections[0] >= 1500 })
            // The retry waits 2 s (less 10 % jitter); HttpURLConnection itself may repeat a dropped GET once.
            assertTrue(connections.size <= 3)
            // 2000 ms less 10 % is 1800 ms, so a retry sent early fails this.
            assertTrue(connections.last() - connections[0] >= 1800)
        }
        assertEquals(0.0, jitter(5), 0.0) // too short for an offset

    }

    @Test
    fun mediaIsDownloadedOnceIntoTheDiskCache() {
        VideoCache.init(RuntimeEnvironment.getApplication())
        val url = files + "files/icon.png"
        // Running a task for the same url twice must send only one request, as the count below
        // checks.
        VideoCache.downloadTask(url)!!.run()
        VideoCache.downloadTask(url)!!.run()

        assertEquals(1, Harness.received().count { it == "/files/icon.png" })
        val served = javaClass.classLoader!!.getResourceAsStream("backend/files/icon.png")!!.readBytes()
        assertArrayEquals(served, File(VideoCache.getCachedFilePath(url)!!).readBytes())
        assertArrayEquals(served, VideoCache.openCachedStream(url)!!.readBytes())
    }

    @Test
    fun aFailedPlacementWaitsOutItsBackoffBeforeFetchingAgain() {
        val provider = AdiveryAdProvider()
        provider.initialize(Adivery2().apply { application = RuntimeEnvironment.getApplication() },
            org.json.JSONObject("""{"vast_url":"v","policy":{"placements":[{"placement_id":"p","backoff":1,"active":true}]}}"""), false)
        assertTrue(provider.isFetchAllowed("p"))

        // A failed load makes p wait out its backoff.
        provider.onPlacementLoadFailed("p")
        assertFalse(provider.isFetchAllowed("p"))

        // Moving the start 60 000 ms back avoids a real minute's wait.
        provider.placementPolicies.single().backoffStartedAt -= 60_000 // the one-minute backoff has passed
        assertTrue(provider.isFetchAllowed("p"))
        // A placement that is not in the policy is not held back.
        assertTrue(provider.isFetchAllowed("not-listed"))
    }

    @Test
    fun theRaceShowsTheFirstReadyNetworkInResponseOrder() {
        val adivery = Harness.configured()
        val heard = mutableListOf<String>()
        adivery.setAdListener(Recorder(heard))
        val unity = adivery.findNetwork("UNITYADS")!!
        val own = adivery.findNetwork("ADIVERY")!!
        AdiveryUnity.prepareInterstitialAd(adivery.application, "demo-race")
        // Both networks are ready, so the choice below is made by response order, not by
        // readiness.
        assertTrue(Harness.await { unity.isReady("demo-race") == true && own.isReady("demo-race") == true })

        val before = AdActivity.currentAdObject
        AdiveryUnity.showAd("demo-race")
        assertTrue(Harness.await { heard.contains("interstitial shown demo-race") })
        // The ADIVERY ad object is unchanged and its ad is still ready, so only UNITYADS showed.
        assertTrue(AdActivity.currentAdObject === before) // ADIVERY did not show
        assertTrue(own.isReady("demo-race") == true)
    }
}
