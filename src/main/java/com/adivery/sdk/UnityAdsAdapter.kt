/*
 * Connects the Unity Ads SDK to the mediation layer as the UNITYADS network. onInitialized applies
 * params to the shared MediationConfig, commits GDPR consent metadata and starts Unity Ads.
 * Interstitial and rewarded loaders both route into loadAd, whose LoadListener turns a loaded
 * placement into a ShowAd; ShowAd's ShowListener then maps show events back onto the caller's
 * callback. Banners go through UnityBannerLoader with its own BannerListener, and fetchAd makes no
 * request of its own and completes with null.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import org.json.JSONException
import org.json.JSONObject

internal class UnityAdsAdapter : NetworkAdapter("UNITYADS", "com.unity3d.ads.UnityAds") {
    override fun setLoggingEnabled(enabled: Boolean) {}
    override fun onInitialized() {
        val metaData = MetaData(application)
        // getString throws when "local" is absent, and the empty catch then leaves
        // MediationConfig.UnityAdsMode.local unchanged; only the exact string "true" enables it.
        try {
            val testModeEnabled  = params.getString("local").equals("true")
            MediationConfig.UnityAdsMode.local = testModeEnabled
        }catch (t: Throwable){
        }
        // The shared server URL is overwritten only when params supplies a non-empty
        // mediation_url.
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()){
            MediationConfig.Server.url = mediationUrl
        }
        // The consent metadata is committed before UnityAds.initialize, so it is in place when
        // initialization starts.
        metaData["gdpr.consent"] = gdprRequired
        metaData.commit()

        // A missing game_id throws JSONException out of onInitialized, because nothing here
        // catches it.
        val gameId = params.getString("game_id")

        UnityAds.setDebugMode(true)

        // InitListener only logs the outcome; nothing here waits for initialization before loads
        // are issued.
        UnityAds.initialize(application, gameId, InitListener())
    }

    override fun createBanner(
        bannerSize: BannerSize,
        onAdLoadedOrFailed: () -> Unit
    ): BannerAdProvider {
        // The returned loader checks the banner size only when its loadAd runs, not at creation.
        return UnityBannerLoader(bannerSize)
    }

    override fun isSdkAvailable(): Boolean {
        return super.isSdkAvailable()
    }

    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdRequest2.AdResponse?,
        count: Int
    ): CompletableFuture<AdRequest2.AdResponse?> {
        // Unity Ads contributes no server response: the future completes with the null from
        // emptyResult, whatever the arguments.
        return CompletableFuture.supplyAsync(Supplier { emptyResult() })
    }

    /**
     * Both fullscreen loaders drop dbId and delegate to the adapter's loadAd. The callback type
     * passed here later decides how ShowListener handles completion.
     */
    override fun createStaticInterstitial(): FullscreenAdLoader {
        return object : FullscreenAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: InterstitialAdListener,
                dbId: Long?
            ) {
                this@UnityAdsAdapter.loadAd(context, params, callback)
            }

        }
    }

    override fun createRewardedInterstitial(): VideoAdLoader {
        return object : VideoAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: RewardedCallbackBase,
                dbId: Long?
            ) {
                this@UnityAdsAdapter.loadAd(context, params, callback)
            }

        }
    }

    /**
     * Loads a fullscreen placement. A missing placement_id fails the callback at once and no
     * request is made. Otherwise the local and mediation_url settings are reapplied from these
     * per-ad params before UnityAds.load, whose result arrives in LoadListener.
     */
    fun loadAd(context: Context, params: JSONObject, callback: AdCallbackAdapter) {
        var placementId = ""
        try {
            placementId = params.getString("placement_id")
        } catch (e: JSONException) {
            Logger.shared.error("UnityAdsAdapter: Failed to get placement_id from ad response params")
            callback.onAdLoadFailed("UnityAds: Failed to get placement_id from ad response params")
            return
        }

        try {
            val testModeEnabled = params.getString("local").equals("true")
            MediationConfig.UnityAdsMode.local = testModeEnabled
        } catch (t: Throwable) {
        }

        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.isNotEmpty()){
            MediationConfig.Server.url = mediationUrl
        }
        UnityAds.load(placementId, LoadListener(callback, this, context, placementId))
    }

    /**
     * Reads placement_id from the network's own JSON and ignores the placementId argument;
     * getString throws JSONException if it is missing.
     */
    override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        return network.json.getString("placement_id")
    }

    /**
     * Prefers the activity tracked by the lifecycle callbacks, falls back to the context when it
     * is itself an Activity, and otherwise returns null. show passes this result straight to
     * UnityAds.show.
     */
    private fun findActivity(context: Context): Activity? {
        return adivery.lifecycleCallbacks.currentActivity
            ?: if (context is Activity) {
                context
            } else return null

    }

    /**
     * Loads Unity banner views for one BannerSize fixed at construction.
     */
    internal class UnityBannerLoader(private val bannerSize: BannerSize) : BannerAdProvider() {
        internal class BannerListener(private val callback: AdListenerAdapter) :
            BannerView.IListener {
            override fun onBannerLoaded(bannerAdView: BannerView?) {
                // onAdViewReady is called only with a non-null view.
                if (bannerAdView != null){
                    callback.onAdViewReady(bannerAdView)
                }

            }

            override fun onBannerFailedToLoad(bannerView: BannerView?, error: BannerErrorInfo?) {
                Logger.shared.error(
                    String.format(
                        "UnityAdsAdapter: Failed to load banner: %s",
                        error?.errorMessage ?: "Unknown reason"
                    )
                )
                // The Unity error text is only logged; the callback always receives the same
                // generic message.
                callback.onAdLoadFailed("No ad available at the moment")
            }

            override fun onBannerClick(bannerView: BannerView?) {
                callback.onAdClicked()
            }

            override fun onBannerLeftApplication(bannerView: BannerView?) {

            }

        }

        override fun loadAd(
            context: Context,
            params: JSONObject,
            callback: AdListenerAdapter,
            dbId: Long?
        ) {
            // Three checks run before any view is built, and each one fails the callback and
            // returns: the context must be an Activity, params must hold placement_id, and the
            // size must be BANNER or LEADERBOARD. For example, LEADERBOARD passes and its width
            // and height become the UnityBannerSize.
            if (context !is Activity) {
                Logger.shared.debug("UnityAdsAdapter: Banner ads require passing an Activity as Context parameter")
                callback.onAdLoadFailed("Internal error")
                return
            }
            var placementId = ""
            try {
                placementId = params.getString("placement_id")
            } catch (e: JSONException) {
                Logger.shared.error("UnityAdsAdapter: Failed to get placement_id from ad response params")
                callback.onAdLoadFailed("Network error")
                return
            }
            if (bannerSize != BannerSize.BANNER && bannerSize != BannerSize.LEADERBOARD) {
                callback.onAdLoadFailed("No ad available at the moment")
                return
            }
            val bannerView =
                BannerView(
                    context,
                    placementId,
                    UnityBannerSize(bannerSize.width, bannerSize.height)
                )
            // The listener is set before load(), so every load result reaches the callback.
            bannerView.listener = BannerListener(callback)
            bannerView.load()
        }

    }

    /**
     * Receives the load result for one placement. It keeps the adapter, context and placement id
     * so that a successful load can hand back a ShowAd that shows the same placement.
     */
    internal class LoadListener(
        private val callback: AdCallbackAdapter,
        private val adapter: UnityAdsAdapter,
        private val context: Context,
        private val placementId: String
    ) :
        IUnityAdsLoadListener {
        /**
         * A loaded Unity ad that holds no ad object itself; showing it works by placement id
         * alone.
         */
        class ShowAd(
            private val adapter: UnityAdsAdapter,
            private val context: Context,
            private val placementId: String,
            private val callback: AdCallbackAdapter
        ) : LoadedAd() {
            internal class ShowListener(
                private val callback: AdCallbackAdapter,
                private val onFailure: (() -> Unit)?,
                private val adapter: UnityAdsAdapter,
                private val placementId: String
            ) :
                IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    s: String?,
                    error: UnityAds.UnityAdsShowError?,
                    message: String?
                ) {
                    // message carries the SDK's failure text. onFailure runs only after
                    // onAdShowFailed has been delivered.
                    callback.onAdShowFailed(message ?: "Internal error")
                    Logger.shared.debug("unityAds show failed: $message")
                    onFailure?.invoke()
                }

                override fun onUnityAdsShowStart(s: String?) {
                    callback.onAdShown()
                }

                override fun onUnityAdsShowClick(s: String?) {
                    callback.onAdClicked()
                }

                override fun onUnityAdsShowComplete(
                    s: String?,
                    unityAdsShowCompletionState: UnityAds.UnityAdsShowCompletionState?
                ) {
                    // Rewarded callbacks get a reward and a "complete" event is queued for the
                    // placement only for a completed view, while interstitial callbacks receive
                    // onAdClosed.
                    if (callback is RewardedCallbackBase) {
                        // For rewarded callbacks, onRewardEarned receives false for any state
                        // other than COMPLETED, so the reward decision is left to the callback. A
                        // placement that findPlacement cannot find queues no event.
                        val completed = unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED
                        callback.onRewardEarned(completed)
                        val placement = adapter.findPlacement(placementId)
                        if (completed) placement?.network?.events?.enqueueEvents("complete")
                    } else if (callback is InterstitialAdListener) {
                        callback.onAdClosed()

                    }
                }
            }

            /**
             * Readiness is whatever LoadedAd reports; this override only adds logging.
             */
            override val isReady: Boolean get() {
                Logger.shared.debug("unityAds ready: ${super.isReady}")
                return super.isReady
            }

            /**
             * The activity is null when neither the lifecycle tracker nor the context provides
             * one. onFailure goes to ShowListener, which calls it after reporting a show failure.
             */
            override fun show(onFailure: (() -> Unit)?) {
                val activity: Activity? = adapter.findActivity(context)
                UnityAds.show(
                    activity,
                    placementId,
                    ShowListener(callback, onFailure, adapter, placementId)
                )
            }

        }

        override fun onUnityAdsAdLoaded(s: String?) {
            Logger.shared.debug("UnityAds loaded new ad.")
            // Each successful load yields a fresh ShowAd for the placement captured when loading
            // began, not for the s argument.
            callback.onAdLoaded(ShowAd(adapter, context, placementId, callback))

        }

        override fun onUnityAdsFailedToLoad(
            s: String?,
            unityAdsLoadError: UnityAds.UnityAdsLoadError?,
            message: String?
        ) {
            Logger.shared.debug("Failed to load unity ad: $message")
            // Unity's message is forwarded when present; otherwise the callback gets a generic
            // message.
            callback.onAdLoadFailed(message ?: "No ad available at the moment")

        }
    }

    /**
     * Both outcomes are only logged at info level; no caller is notified.
     */
    internal class InitListener : IUnityAdsInitializationListener {
        override fun onInitializationComplete() {
            Logger.shared.info("UnityAds initialization completed.")
        }

        override fun onInitializationFailed(
            error: UnityAds.UnityAdsInitializationError,
            message: String
        ) {
            val format = String.format(
                "UnityAds initialization failed with code %s: %s",
                error,
                message
            )
            Logger.shared.info(format)
        }
    }

    companion object {
        /**
         * Always returns null; fetchAd wraps this result in its future.
         */
        fun emptyResult(): AdRequest2.AdResponse? {
            return null
        }
    }
}
