/*
 * Exercises how mediation handles the network order in an ad response, config keys missing from a
 * network entry or from adapter params, and adapters whose SDK class cannot be loaded. Most tests
 * start from Harness.configured() and judge the outcome from the harness's recorded tracking
 * paths, the SDK listener, its log, or the adapter list. Shows are throttled for 10 s, so tests
 * that show twice move the main looper's clock past that window in between. Harness.await(ms) {
 * false } serves as a plain wait that lets late requests arrive before their absence is asserted.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.adivery.sdk.plugins.unity.AdiveryUnity
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.unity3d.services.banners.BannerView
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Mediation rules: the response's network order, missing config keys, adapters whose SDK is absent. */
@RunWith(RobolectricTestRunner::class)
class MediationRulesTest {

    @Test
    fun theFirstReadyNetworkInTheResponseOrderShows() {
        Harness.configured()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // mediation-fallback: MINTEGRAL (no placement_id: its load fails), UNITYADS, CHARTBOOST.
        // mediation-order: CHARTBOOST, UNITYADS.
        for (placement in listOf("mediation-fallback", "mediation-order")) {
            AdiveryUnity.prepareRewardedAd(activity, placement)
            // Waiting until both networks report ready takes timing out of the test: which one
            // shows then depends on the response order alone, not on which load finished first.
            assertTrue(Harness.await {
                listOf("UNITYADS", "CHARTBOOST").all { Adivery.getInstance().findNetwork(it)!!.isReady(placement) == true }
            })
            AdiveryUnity.showAd(placement)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // the 10 s show throttle
        }
        // Unity's complete and Chartboost's impression are the paths each winning network sends
        // for its placement.
        assertTrue(Harness.await { Harness.received().containsAll(listOf("/track/mediation-fallback/unityads/complete", "/track/mediation-order/chartboost/impression")) })
        // A fixed one-second wait gives any late track request time to arrive, so the two absence
        // checks below mean the lower-ranked ready network never showed.
        Harness.await(1000) { false }
        assertFalse(Harness.received().contains("/track/mediation-order/unityads/complete"))
        assertFalse(Harness.received().contains("/track/mediation-fallback/chartboost/impression"))
    }

    @Test
    fun aBannerKeepsTheViewOfTheNetworkEarlierInTheResponse() {
        Harness.configured()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdiveryBannerAdView(activity)
        activity.setContentView(view)
        view.setPlacementId("mediation-banner") // UNITYADS, then ADMOB
        view.setBannerSize(BannerSize.BANNER)
        view.loadAd()
        // ADMOB's fill proves the later network also loaded; the half-second wait then gives it a
        // chance to replace the view.
        assertTrue(Harness.await { Harness.received().contains("/track/mediation-banner/admob/fill") })
        Harness.await(500) { false }
        // The child is still Unity's BannerView, so a fill from a network later in the response
        // does not displace the earlier network's view.
        assertTrue(view.getChildAt(0) is BannerView)
    }

    @Test
    fun anAdapterThatDoesNotServeTheFormatIsFetchedOnce() {
        Harness.configured()
        Logger.enabled = true
        AdiveryUnity.prepareInterstitialAd(RuntimeEnvironment.getApplication(), "chartboost-interstitial")
        Harness.await(1000) { false }
        // Counts the adapter's own log line for one interstitial prepare; exactly one fetch means
        // a network that does not serve this format is not fetched again.
        assertEquals(1, ShadowLog.getLogsForTag("AdSdk").count { it.msg == "CHARTBOOST fetching new ad" })
    }

    @Test
    fun anEntryWithoutItsAdaptersKeyIsSkippedAndTheOthersShow() {
        Harness.configured()
        // Adds a placement at runtime: a CHARTBOOST entry lacking its adapter's key, per the test
        // name, followed by a UNITYADS entry. The load must still reach isLoaded and end in a
        // rewarded close with true.
        Harness.backend.data().getJSONObject("placements").put("missing-key", JSONObject("""{"type":"REWARDED","active":true,"networks":[
            {"id":"CHARTBOOST","fallback_time":3,"ad_unit_id":"chartboost-unit-missing-key"},{"id":"UNITYADS","fallback_time":3}]}"""))
        val heard = mutableListOf<String>()
        Adivery.getInstance().setAdListener(Recorder(heard))
        AdiveryUnity.prepareRewardedAd(RuntimeEnvironment.getApplication(), "missing-key")
        assertTrue(Harness.await { AdiveryUnity.isLoaded("missing-key") })
        AdiveryUnity.showAd("missing-key")
        assertTrue(Harness.await { heard.contains("rewarded closed missing-key true") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) // the 10 s show throttle
    }

    @Test
    fun aMissingConfigKeyFailsTheLoadWithTheAdaptersMessage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val failures = mutableListOf<String>()
        val callbacks = object : AdLoader2.LoaderCallbacks {
            override fun onLoaded() { failures += "loaded" }
            override fun onFailed(error: String) { failures += error }
        }
        val listener = object : InterstitialAdListener() {}
        // Both loaders get an empty params object, so each fails at its first config lookup; the
        // shared callbacks collect the messages in call order, Admob first.
        AdmobAdapter().createStaticInterstitial().load(activity, JSONObject(), listener, null).start(callbacks)
        UnityAdsAdapter().createStaticInterstitial().load(activity, JSONObject(), listener, null).start(callbacks)
        assertEquals(listOf("Admob: ad_unit_id is invalid.", "UnityAds: Failed to get placement_id from ad response params"), failures)
    }

    @Test
    fun admobCountsATapOnceReportsAFailedRewardedLoadAndTakesANativeAdWithoutIcon() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val banner = AdmobAdapter.AdmobBannerLoader.BannerListener(object : AdListenerAdapter() {
            override fun onAdClicked() { events += "clicked" }
        }, {}, AdView(activity))
        banner.onAdClicked() // one tap: the network reports the click, then the opened ad
        banner.onAdOpened()
        RewardedAdWrapper(activity, "", object : RewardedCallbackBase() {
            override fun onAdLoadFailed(reason: String) { events += reason }
        }).loadAd()
        // Waiting for two events covers the asynchronous load failure. The exact list then shows
        // that the open after the click added no second click.
        assertTrue(Harness.await { events.size >= 2 })
        assertEquals(listOf("clicked", "AdMob: Invalid ad unit ID."), events)

        // A NativeAd subclass whose icon is null checks that the wrapper exposes a null icon
        // rather than failing.
        val withoutIcon = object : NativeAd(null) { override fun getIcon(): Image? = null }
        assertNull(AdmobAdapter.AdmobNativeAd(withoutIcon, object : FullscreenAdListener() {}).icon)
    }

    /** An adapter for the UNITYADS network whose SDK class is not on the class path. */
    class AbsentSdkAdapter : NetworkAdapter("UNITYADS", "com.unity3d.ads.NotThere") {
        /**
         * Never yields an ad: the future completes at once with null.
         */
        override fun fetchAd(context: Context, adivery: Adivery2, placement: String, adType: String, response: AdRequest2.AdResponse?, count: Int) =
            CompletableFuture.completedFuture<AdRequest2.AdResponse?>(null)
        override fun getNetworkPlacement(placement: String, network: AdRequest2.AdNetwork) = placement
        override fun setLoggingEnabled(enabled: Boolean) {}
        override fun onInitialized() {}
    }

    @Test
    fun anAdapterWhoseSdkClassIsAbsentIsSkipped() {
        val adivery = Adivery2().apply { application = RuntimeEnvironment.getApplication() }
        val installation = InstallationManager.Installation(JSONObject("""{"networks":[{"id":"UNITYADS","game_id":"g"}]}"""))
        // addNetwork is private, so it is reached by reflection and called with an installation
        // and an adapter class.
        val addNetwork = Adivery2::class.java.getDeclaredMethod("addNetwork", InstallationManager.Installation::class.java, Class::class.java)
        addNetwork.isAccessible = true
        addNetwork.invoke(adivery, installation, AbsentSdkAdapter::class.java)
        // The adapter's SDK class name cannot be loaded, so nothing is added even though the
        // installation lists UNITYADS.
        assertTrue(adivery.networks.isEmpty())
        addNetwork.invoke(adivery, installation, UnityAdsAdapter::class.java)
        // The real Unity adapter with the same installation is added, so the empty list above came
        // from the absent class alone.
        assertEquals(listOf("UNITYADS"), adivery.networks.map { it.networkName })
    }
}
