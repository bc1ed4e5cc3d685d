/*
 * Covers rewarded ads shown through AdiveryUnity: the video path with its progress, skip and
 * reward tracking, reloads that take fresh responses, a missing cached video, and the sandbox path
 * for an ad without video. show() waits for AdActivity.currentAdObject to change, proving the show
 * picked a new ad, and then builds the activity itself. play() fakes a prepared 20 s video, and
 * at() seeks and advances the looper so progress is noticed. tracked() reads only this placement's
 * track paths after a given index of the harness log. After every test, the clock moves past the
 * 10 s show throttle.
 */
package com.adivery.sdk

import android.app.Application
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.VideoView
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** A rewarded ad from AdiveryUnity: the video player (VideoAdController) with its events, or the sandbox without a video. */
@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {
    /**
     * A getter, so the SDK instance is read after configure() has run, not when the test object is
     * built.
     */
    private val app: Application get() = Adivery.getInstance().application
    private val heard = mutableListOf<String>()
    private val placement = "demo-rewarded"
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun configure() {
        Harness.configured().setAdListener(Recorder(heard))
    }

    @After
    fun endThrottle() = main.idleFor(Duration.ofSeconds(11))

    /** Loads and shows [id], then opens the AdActivity its show launched (built here: see InterstitialAdTest). */
    private fun show(id: String): AdActivity {
        AdiveryUnity.prepareRewardedAd(app, id)
        assertTrue(Harness.await { AdiveryUnity.isLoaded(id) })
        // Compared by identity: a different currentAdObject shows that this call's show took
        // effect.
        val before = AdActivity.currentAdObject
        AdiveryUnity.showAd(id)
        assertTrue(Harness.await { AdActivity.currentAdObject !== before })
        return Robolectric.buildActivity(AdActivity::class.java).setup().get()
    }

    /** Prepares the VideoView's player for a 20 s video and returns the VideoView. */
    private fun play(activity: AdActivity): VideoView {
        val video = activity.findViewById<VideoView>(R.id.adivery_video_player)!!
        val path = shadowOf(video).videoPath
        // Registers 20 000 ms for the path so the player built below prepares with a known
        // duration; the VideoView's own duration is set to match.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(20_000, 0))
        shadowOf(video).setDuration(20_000)
        // Calling the prepared listener by hand starts the controller as if the view had loaded
        // the file.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource(path); prepare() })
        return video
    }

    private fun at(video: VideoView, ms: Int) {
        video.seekTo(ms)
        // 600 ms of looper time lets the controller's posted progress check see the new position.
        main.idleFor(Duration.ofMillis(600))
    }

    /**
     * Example: the received path /track/demo-rewarded/midpoint becomes midpoint; other placements'
     * paths and those before index from are dropped.
     */
    private fun tracked(from: Int) = Harness.received().drop(from).filter { it.startsWith("/track/$placement/") }.map { it.substringAfterLast('/') }

    @Test
    fun rewardedVideoPlaysToTheEndSendsItsEventsOnceAndRewards() {
        val activity = show(placement)
        val from = Harness.received().size
        val video = play(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adivery_mute_button)!!.visibility)
        // Each seek passes one point of the 20 s video: 6 s after the 5 s first quartile, 11 s
        // after the midpoint, 16 s after the 15 s third quartile, and 19.5 s near the end.
        for (ms in listOf(1000, 6000, 11000, 16000, 19500)) at(video, ms)

        assertTrue(activity.isFinishing)
        assertEquals(listOf("rewarded shown $placement", "rewarded closed $placement true"), heard.filter { "loaded" !in it })
        val sent = listOf("impression", "firstQuartile", "midpoint", "thirdQuartile", "complete", "reward")
        assertTrue(Harness.await { tracked(from).size >= sent.size })
        // Waiting another second lets any duplicates arrive, so the sorted comparison proves each
        // event was sent exactly once.
        Harness.await(1000) { false }
        assertEquals(sent.sorted(), tracked(from).filter { !it.startsWith("fill") }.sorted()) // fill: the next ad's
    }

    @Test
    fun eachReloadedAdSendsTheFillAndRewardOfItsOwnResponse() {
        val from = Harness.received().size
        val first = show(placement)
        // Changes the backend's fill url for the next response, so only the reloaded ad reports
        // fill-2.
        Harness.backend.data().getJSONObject("placements").getJSONObject(placement).getJSONArray("networks").getJSONObject(0)
            .getJSONObject("events").put("fill", JSONArray().put(Harness.backend.baseUrl().replace("api/v1/", "track/$placement/fill-2")))
        // The first pass plays the activity already shown; null makes the second pass show a new
        // ad from the changed response.
        for (activity in listOf(first, null)) {
            val video = play(activity ?: show(placement))
            for (ms in listOf(1000, 6000, 11000, 16000, 19500)) at(video, ms)
            // The throttle wait between passes lets the second show go through.
            endThrottle()
        }
        assertTrue(Harness.await { tracked(from).count { it == "reward" } == 2 })
        assertTrue("fill-2" in tracked(from))
    }

    @Test
    fun aResponseWithoutPolicyKeepsThePlacementsAndLoadsAgainAfterTheClose() {
        val placements = Harness.backend.data().getJSONObject("placements")
        // A copy made through the JSON text, so removing policy leaves demo-interstitial
        // untouched.
        placements.put("no-policy", JSONObject(placements.getJSONObject("demo-interstitial").toString())
            .apply { getJSONArray("networks").getJSONObject(0).remove("policy") })
        // Closing through the bridge triggers the reload that is counted below.
        Harness.bridge(show("no-policy")).onAdClosed()
        assertTrue(Harness.await { heard.count { it == "rewarded loaded no-policy" } == 2 })
        Harness.await(1000) { false }
        // Exactly two ad requests for no-policy: the first load and one reload after the close.
        assertEquals(2, Harness.backend.received().count { it.path().endsWith("/ad-request") && "no-policy" in it.body() })
    }

    @Test
    fun closingBeforeTheEndSendsSkipAndNoReward() {
        val activity = show(placement)
        val from = Harness.received().size
        val video = play(activity)
        val close = activity.findViewById<View>(R.id.adivery_close_button)!!
        at(video, 1000)
        assertEquals(View.INVISIBLE, close.visibility) // skip_offset 5
        at(video, 6000)
        // At 6 s, past the 5 s skip offset, the close button is tapped before the end.
        close.performClick()

        assertTrue(heard.contains("rewarded closed $placement false"))
        assertTrue(Harness.await { tracked(from).contains("skip") })
        assertTrue("complete" !in tracked(from))
    }

    @Test
    fun aMissingCachedVideoEndsAsAnErrorNotAReward() {
        AdiveryUnity.prepareRewardedAd(app, placement)
        assertTrue(Harness.await { AdiveryUnity.isLoaded(placement) })
        // Deletes the cached file after the load, so the show finds no video and must end with
        // closed false rather than a reward.
        File(VideoCache.getCachedFilePath(Harness.backend.baseUrl().replace("api/v1/", "files/video.mp4"))!!).delete()
        val activity = show(placement)

        assertTrue(activity.isFinishing)
        assertTrue(heard.contains("rewarded closed $placement false"))
        VideoAdController(activity, AdActivity.currentAdObject!!).onPause() // paused before its setup got to the views

    }

    @Test
    fun withoutAVideoTheSandboxRewardsWhenTheBundleSaysSo() {
        val id = "demo-interstitial" // its ad has an image and no video
        val activity = show(id)
        val bridge = Harness.bridge(activity)
        bridge.onAdShown()
        // The bridge calls signal the ad page's shown, rewarded and closed in that order; the
        // reward makes the close report true.
        bridge.onAdRewarded()
        bridge.onAdClosed()
        Harness.await(500) { false }

        assertTrue(activity.isFinishing)
        assertEquals(listOf("rewarded shown $id", "rewarded closed $id true"), heard.filter { it.startsWith("rewarded") && "loaded" !in it })
    }
}
