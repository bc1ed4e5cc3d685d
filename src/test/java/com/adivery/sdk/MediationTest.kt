/*
 * Runs each mediated network end to end through the Unity plugin entry points, checking the event
 * order recorded by the shared AdListener and the tracking paths the harness received. Before each
 * test, a configured SDK and a focused activity are created. The listener appends "placement
 * event" strings to one list that every test and helper reads. show() prepares, waits for
 * isLoaded, shows, waits for the close, then moves the clock past the 10 s throttle so the next
 * show in the same test is allowed. banner() loads into a fresh content view and returns the view
 * with its outcome.
 */
package com.adivery.sdk

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import com.adivery.sdk.plugins.unity.AdiveryUnity
import com.adivery.sdk.plugins.unity.BannerCallback
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Each network adapter loads and shows through its SDK stand-in when the ad response names it. */
@RunWith(RobolectricTestRunner::class)
class MediationTest {
    /**
     * Shared by all listener callbacks: every placement's events land here in arrival order, so
     * the helpers filter by the placement prefix.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity

    @Before
    fun configure() {
        Harness.configured()
        // This one activity is reused by every show and banner within a test.
        activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        Adivery.getInstance().setAdListener(object : AdListener() {
            override fun onInterstitialAdLoaded(placementId: String) { events += "$placementId loaded" }
            override fun onInterstitialAdShown(placementId: String) { events += "$placementId shown" }
            override fun onInterstitialAdClosed(placementId: String) { events += "$placementId closed" }
            override fun onRewardedAdLoaded(placementId: String) { events += "$placementId loaded" }
            override fun onRewardedAdShown(placementId: String) { events += "$placementId shown" }
            override fun onRewardedAdClosed(placementId: String, rewarded: Boolean) { events += "$placementId closed $rewarded" }
        })
    }

    /** Prepares and shows [placementId] as the Unity host does; returns the listener's first three events for it. */
    private fun show(placementId: String, rewarded: Boolean): List<String> {
        if (rewarded) AdiveryUnity.prepareRewardedAd(activity, placementId)
        else AdiveryUnity.prepareInterstitialAd(activity, placementId)
        assertTrue(Harness.await { AdiveryUnity.isLoaded(placementId) })
        AdiveryUnity.showAd(placementId)
        // The close is awaited but not asserted here; the caller compares the returned list
        // instead.
        Harness.await { events.any { it.startsWith("$placementId closed") } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // the 10 s show throttle
        // Only the first three events count, so a later "loaded" for the reloaded ad leaves the
        // result unchanged. For example, x loaded, x shown, x closed true, x loaded yields loaded,
        // shown, closed true.
        return events.filter { it.startsWith("$placementId ") }.take(3).map { it.removePrefix("$placementId ") }
    }

    private val interstitial = listOf("loaded", "shown", "closed")
    private val rewarded = listOf("loaded", "shown", "closed true")

    private fun banner(placementId: String, size: BannerSize): Pair<AdiveryBannerAdView, String> {
        var result = ""
        val view = AdiveryBannerAdView(activity)
        activity.setContentView(view)
        view.setPlacementId(placementId)
        view.setBannerSize(size)
        view.setBannerAdListener(object : BannerCallback {
            override fun onAdClicked() {}
            override fun onAdLoaded() { result = "loaded" }
            override fun onError(message: String?) { result = "error $message" }
        })
        view.loadAd()
        // Done once a callback has set the result and, on success, once the view has a child, so
        // the returned view already holds the network's banner.
        assertTrue(Harness.await { result.isNotEmpty() && (result != "loaded" || view.childCount > 0) })
        return view to result
    }

    private fun sent(path: String) = Harness.await { Harness.received().contains(path) }

    @Test
    fun admob() {
        assertEquals(interstitial, show("admob-interstitial", false))
        assertEquals(rewarded, show("admob-rewarded", true))
        val (view, result) = banner("admob-banner", BannerSize.BANNER)
        assertEquals("loaded", result)
        assertTrue(view.getChildAt(0) is AdView)

        var nativeEvents = ""
        var nativeAd: Ad2? = null
        // The native placement is loaded through loadInterstitial; the listener keeps the Ad2 so
        // it can be bound below.
        Adivery.getInstance().loadInterstitial(activity, "admob-native", object : FullscreenAdListener() {
            override fun onAdLoaded(ad: Ad2) { nativeAd = ad; nativeEvents += "loaded " }
            override fun onAdShown() { nativeEvents += "shown" }
        }, 0, false)
        assertTrue(Harness.await { nativeAd != null })
        val nativeView = object : AdiveryNativeView(activity) {}
        // The ids are the ones the native view looks up when binding this ad, so they must match.
        nativeView.addView(NativeAdView(activity).apply { id = R.id.adivery_native_ad_view })
        nativeView.addView(MediaViewWrapper(activity).apply { id = R.id.adivery_image })
        nativeView.callToActionView = Button(activity).also { nativeView.addView(it) }
        activity.setContentView(nativeView, FrameLayout.LayoutParams(-1, -1))
        nativeView.nativeAd = nativeAd
        nativeView.refresh()
        // Each await step advances the main looper 200 ms until shown arrives, so posted work can
        // run.
        Harness.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); nativeEvents.endsWith("shown") }
        assertTrue(nativeAd is AdmobAdapter.AdmobNativeAd)
        assertEquals("loaded shown", nativeEvents)
    }

    @Test
    fun unityAds() {
        assertEquals(interstitial, show("unityads-interstitial", false))
        // A SKIPPED completion makes the rewarded close report false; it is reset to COMPLETED
        // before the reloaded ad is shown.
        UnityAds.showCompletion = UnityAds.UnityAdsShowCompletionState.SKIPPED
        assertEquals(listOf("loaded", "shown", "closed false"), show("unityads-rewarded", true))
        UnityAds.showCompletion = UnityAds.UnityAdsShowCompletionState.COMPLETED
        Harness.await(500) { false }
        // After the skipped show no complete path was sent, so complete follows only a finished
        // view.
        assertFalse(Harness.received().contains("/track/unityads-rewarded/complete"))
        assertTrue(Harness.await { events.count { it == "unityads-rewarded loaded" } == 2 }) // the next ad
        AdiveryUnity.showAd("unityads-rewarded")
        assertTrue(Harness.await { events.contains("unityads-rewarded closed true") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // the 10 s show throttle
        // The completed show does send complete, checked after the clock has moved on.
        assertTrue(sent("/track/unityads-rewarded/complete"))
        val (view, result) = banner("unityads-banner", BannerSize.LEADERBOARD)
        assertEquals("loaded", result)
        assertTrue(view.getChildAt(0) is BannerView)
        // Unity Ads serves BANNER and LEADERBOARD only.
        var failure = ""
        // MEDIUM_RECTANGLE is outside the two sizes, so the loader fails with the generic no-ad
        // message.
        UnityAdsAdapter.UnityBannerLoader(BannerSize.MEDIUM_RECTANGLE).load(activity, JSONObject().put("placement_id", "p"), object : AdListenerAdapter() {}, null)
            .start(object : AdLoader2.LoaderCallbacks {
                override fun onLoaded() { failure = "loaded" }
                override fun onFailed(error: String) { failure = error }
            })
        assertEquals("No ad available at the moment", failure)
    }

    @Test
    fun chartboost() {
        AdiveryUnity.prepareRewardedAd(activity, "chartboost-rewarded")
        assertTrue(Harness.await { AdiveryUnity.isLoaded("chartboost-rewarded") })
        // The delegate is held in a private static field, read by reflection to drive an SDK
        // callback directly.
        val delegate = Chartboost::class.java.getDeclaredField("delegate").apply { isAccessible = true }.get(null)
        (delegate as ChartboostDelegate).didClickRewardedVideo("chartboost-unit-rewarded") // a click, not a close
        // The earlier click must not have closed the ad, so the usual loaded, shown, closed true
        // sequence still follows.
        assertEquals(rewarded, show("chartboost-rewarded", true))
        assertTrue(sent("/track/chartboost-rewarded/impression"))
    }

    @Test
    fun ironSource() {
        assertEquals(interstitial, show("ironsource-interstitial", false))
        assertEquals(rewarded, show("ironsource-rewarded", true))
    }

    @Test
    fun mintegral() {
        assertEquals(interstitial, show("mintegral-interstitial", false))
        assertEquals(rewarded, show("mintegral-rewarded", true))
        assertTrue(sent("/track/mintegral-rewarded/complete")) // the network entry's
        assertTrue(sent("/track/mintegral-rewarded/reward")) // the response's
    }

    @Test
    fun startIo() {
        assertEquals(interstitial, show("startio-interstitial", false))
        assertEquals(rewarded, show("startio-rewarded", true))
    }
}
