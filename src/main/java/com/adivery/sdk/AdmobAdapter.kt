/*
 * Bridges the SDK's network-adapter interface to the Google Mobile Ads library for banner,
 * rewarded, static interstitial and native ads. Each create method returns a loader whose loadAd
 * reads "ad_unit_id" from the placement params, reports a failure to its callback and stops if
 * that key is missing or not a string, and otherwise builds the matching Google request. The
 * onAdLoadedOrFailed lambda given to the banner and native paths is called from the Google
 * listener on both load success and load failure, so callers learn when a request has settled.
 * MobileAds is initialized in onInitialized with the inherited application.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject

internal class AdmobAdapter : NetworkAdapter("ADMOB", "com.google.android.gms.ads.MobileAds") {
    /**
     * Receives Google's events for a native request: onAdOpened is forwarded as a click, and both
     * load outcomes call the settle hook; the ad itself reaches the callback through forNativeAd
     * in loadNative, not through this listener.
     */
    class NativeListener(
        private val callback: FullscreenAdListener,
        private val onAdLoadedOrFailed: () -> Unit
    ) : AdListener() {
        override fun onAdOpened() {
            callback.onAdClicked()
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            // Runs before the failure callback, so the settle hook has already fired by the time
            // the listener hears of the failure.
            onAdLoadedOrFailed()
            callback.onAdLoadFailed("AdMob: ${loadAdError.message}")
        }

        override fun onAdLoaded() {
            onAdLoadedOrFailed()
        }
    }

    /**
     * Each loadAd call builds a fresh AdView of the given size and hands it to the callback only
     * after Google reports it loaded.
     */
    class AdmobBannerLoader(
        private val bannerSize: BannerSize,
        private val onAdLoadedOrFailed: () -> Unit
    ) : BannerAdProvider() {

        class BannerListener(
            private val callback: AdListenerAdapter,
            private val onAdLoadedOrFailed: () -> Unit,
            private val view: AdView
        ) : AdListener() {
            override fun onAdClicked() {
                callback.onAdClicked()
            }

            /**
             * The tap that opened the banner was already reported by onAdClicked, so it is not
             * counted again.
             */
            override fun onAdOpened() {
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Logger.shared.debug(
                    String.format(
                        "AdMobAdapter Ads: AdListener.onAdFailedToLoad %s",
                        loadAdError.message
                    )
                )
                callback.onAdLoadFailed("AdMob: ${loadAdError.message}")
                // Unlike onAdLoaded below, the failure callback runs before the settle hook here.
                onAdLoadedOrFailed()
            }

            override fun onAdLoaded() {
                onAdLoadedOrFailed()
                // The same AdView created in loadAd is passed out, so the caller gets a view that
                // already holds the loaded ad.
                callback.onAdViewReady(view)
            }
        }

        override fun loadAd(context: Context, params: JSONObject, callback: AdListenerAdapter, dbId: Long?) {
            val adUnitId: String
            try {
                adUnitId = params.getString("ad_unit_id")
            } catch (ex: JSONException) {
                callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
                return
            }
            val view = AdView(context)
            // Size and unit id are set before loadAd, since the AdView needs both to make its
            // request.
            view.setAdSize(bannerSize.toAdSize())
            view.setAdUnitId(adUnitId)
            val request = AdRequest.Builder().build()
            // The listener is attached before loadAd so that no event from this request is missed.
            view.setAdListener(BannerListener(callback, onAdLoadedOrFailed, view))
            view.loadAd(request)
        }

    }

    class AdmobRewardedLoader : VideoAdLoader() {
        override fun loadAd(
            context: Context,
            params: JSONObject,
            callback: RewardedCallbackBase,
            dbId: Long?
        ) {
            // Rewarded loading needs an Activity; any other Context fails at once, before the
            // params are read.
            if (context !is Activity) {
                Logger.shared.debug("AdMobAdapter: Rewarded ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed(("AdMob: Rewarded ads require passing an Activity as Context parameter."))
                return
            }
            val adUnitId: String
            try {
                adUnitId = params.getString("ad_unit_id")
            } catch (ex: JSONException) {
                callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
                return
            }
            RewardedAdWrapper(context, adUnitId, callback).loadAd()
        }
    }

    /**
     * Wraps a loaded NativeAd; render does no drawing here and only reports onAdShown to the
     * listener.
     */
    class AdmobNativeAd(ad: NativeAd, private val listener: FullscreenAdListener) : NativeAdWrapper(
        ad
    ) {
        override fun render() {
            listener.onAdShown()
        }
    }

    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdRequest2.AdResponse?,
        count: Int
    ): CompletableFuture<AdRequest2.AdResponse?> {
        // No network work happens in this adapter's fetchAd: it completes with a null response
        // whatever the arguments.
        return CompletableFuture.supplyAsync { null }
    }

    override fun createBanner(
        bannerSize: BannerSize,
        onAdLoadedOrFailed: () -> Unit
    ): BannerAdProvider {
        return newBannerLoader(bannerSize, onAdLoadedOrFailed)
    }

    fun newBannerLoader(bannerSize: BannerSize, onAdLoadedOrFailed: () -> Unit): BannerAdProvider =
        AdmobBannerLoader(bannerSize, onAdLoadedOrFailed)

    override fun createRewardedInterstitial(): VideoAdLoader {
        Logger.shared.debug("Admob createRewarded called")
        return AdmobRewardedLoader()
    }

    override fun createStaticInterstitial(): FullscreenAdLoader {
        return object : FullscreenAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: InterstitialAdListener,
                dbId: Long?
            ) {
                val adUnitId = try {
                    params.getString("ad_unit_id")
                } catch (ex: JSONException) {
                    callback.onAdLoadFailed("Admob: ad_unit_id is invalid.")
                    return
                }
                // Prefers the activity tracked by adivery's lifecycle callbacks over the passed
                // context, so a non-Activity context still works while an activity is current;
                // with neither available the load fails.
                val foregroundActivity = adivery.lifecycleCallbacks.currentActivity
                    ?: (context as? Activity)
                if (foregroundActivity != null) {
                    AdmobInterstitial(foregroundActivity, adUnitId, callback).load()
                } else {
                    callback.onAdLoadFailed("Provided context must be instance of Activity")
                    return
                }
            }
        }

    }

    override fun onInitialized() {
        Logger.shared.debug("Admob initialize called")
        // The completion callback only logs the initialization status it is given.
        MobileAds.initialize(application) {
            Log.i("AdMobAdapter.class", "Admob initialized: $it")
        }
    }

    override fun createNative(onAdLoadedOrFailed: () -> Unit): NativeAdLoader2 {
        return object : NativeAdLoader2() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: FullscreenAdListener,
                dbId: Long?
            ) {
                if (context !is Activity) {
                    Logger.shared.debug("AdmobAdapter: Native ads require passing activity as Context parameter")
                    callback.onAdLoadFailed(("AdMob: Native ads require passing activity as Context parameter"))
                    return
                }

                loadNative(context, params, callback, onAdLoadedOrFailed)
            }
        }
    }

    /**
     * Unlike the loaders, a missing or non-string "ad_unit_id" here throws JSONException instead
     * of being reported through a callback.
     */
    override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        Logger.shared.info("getPlacementId: ${network.json}")
        return network.json.getString("ad_unit_id")
    }

    private fun loadNative(
        context: Context, params: JSONObject, callback: FullscreenAdListener,
        onAdLoadedOrFailed: () -> Unit
    ) {
        val adUnitId: String
        try {
            adUnitId = params.getString("ad_unit_id")
        } catch (ex: JSONException) {
            callback.onAdLoadFailed("AdMob: ad_unit_id is invalid.")
            return
        }
        // forNativeAd wraps each delivered ad as AdmobNativeAd with the same callback as its
        // listener, so a later render reports the show to that callback.
        val loader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd -> callback.onAdLoaded(AdmobNativeAd(nativeAd, callback)) }
            .withAdListener(NativeListener(callback, onAdLoadedOrFailed))
            .build()

        val request = AdRequest.Builder().build()
        loader.loadAd(request)
    }

    override fun readyFuture(): CompletableFuture<Boolean> {
        // Readiness comes from the IP verification check: the future completes with its verified
        // flag, or null when the check yields null.
        return AdRequestManager.checkIpVerified().thenApplyAsync { it?.verified }
    }

    override fun setLoggingEnabled(enabled: Boolean) {
        // do nothing
    }
}
