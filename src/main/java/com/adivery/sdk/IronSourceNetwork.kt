/*
 * Adapts the IronSource SDK to the NetworkAdapter contract for static interstitials and rewarded
 * video. The initialized flag is shared state: onInitialized sets it from the SDK's init
 * completion, the interstitial loader sets it right after its own init call, and the rewarded
 * loader refuses to load until it is true. Each loadAd installs a fresh listener on the SDK and
 * then triggers a load. That listener turns SDK events into the callback's loaded, shown, clicked,
 * closed, reward and failure calls, and wraps ready ads in LoadedAd objects that ask the SDK for
 * readiness.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoManualListener
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class IronSourceNetwork : NetworkAdapter(
    "IRONSOURCE", "com.ironsource.mediationsdk.IronSource"
) {
    /**
     * It is set either from IronSource's init completion in onInitialized or right after the
     * interstitial loader's own init call, and the rewarded loader fails fast while it is false.
     */
    var initialized = false

    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdRequest2.AdResponse?,
        count: Int,
    ): CompletableFuture<AdRequest2.AdResponse?> {
        return CompletableFuture.supplyAsync { null }
    }

    public override fun onInitialized() {
        val appKey = params.getString("app_key")
        // getBoolean throws if "local" is missing or not a boolean, and nothing catches it here,
        // so URL setup and SDK init are skipped in that case.
        MediationConfig.IronSourceMode.local = params.getBoolean("local")
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.length > 0) MediationConfig.Server.url = mediationUrl
        // Init needs the current activity; with none, initialized stays false and rewarded loads
        // fail until an interstitial load with an Activity context runs init.
        if (adivery.lifecycleCallbacks.currentActivity != null) {
            Logger.shared.debug("IS appKey: $appKey")
            IronSource.init(adivery.lifecycleCallbacks.currentActivity, appKey) {
                Logger.shared.info("IronSource initialized")
                initialized = true
            }
        }
    }

    /**
     * IronSource uses the Adivery placement id unchanged, and the network entry is not consulted.
     */
    public override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        return placementId
    }

    public override fun setLoggingEnabled(enabled: Boolean) {
        // The log listener is installed only when logging is enabled. False leaves any earlier
        // listener in place.
        if (enabled) {
            IronSource.setLogListener { tag, message, messageType ->
                Logger.shared.info("$tag: $message - $messageType")
            }
        }
    }

    override fun createStaticInterstitial(): FullscreenAdLoader {
        return object : FullscreenAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: InterstitialAdListener,
                dbId: Long?,
            ) {
                // This init covers the case where onInitialized had no activity. The flag is set
                // without waiting for a completion callback, and a non-Activity context skips
                // init.
                if (!this@IronSourceNetwork.initialized && context is Activity) {
                    val appKey = this@IronSourceNetwork.params.getString("app_key")
                    IronSource.init(context, appKey)
                    this@IronSourceNetwork.initialized = true
                }
                // Setting the listener on every load points interstitial events at this call's
                // callback.
                IronSource.setInterstitialListener(object : InterstitialListener {
                    override fun onInterstitialAdReady() {
                        callback.onAdLoaded(object : LoadedAd() {
                            override val networkName: String
                                get() = this@IronSourceNetwork.networkName

                            // show ignores onUnavailable and calls the SDK directly, so an
                            // interstitial that is not ready is reported, if at all, through
                            // onInterstitialAdShowFailed.
                            override fun show(onUnavailable: (() -> Unit)?) {
                                IronSource.showInterstitial()
                            }

                            override val isReady: Boolean
                                get() = IronSource.isInterstitialReady()
                        })
                    }

                    override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
                        // A null error still gives a readable failure message through the fallback
                        // text.
                        callback.onAdLoadFailed(
                            error?.errorMessage ?: "No ad available at the moment"
                        )
                    }

                    override fun onInterstitialAdOpened() {}
                    override fun onInterstitialAdShowSucceeded() {
                        callback.onAdShown()
                    }

                    override fun onInterstitialAdShowFailed(error: IronSourceError?) {
                        callback.onAdShowFailed(error?.errorMessage ?: "Internal error")
                    }

                    override fun onInterstitialAdClicked() {
                        callback.onAdClicked()
                    }

                    // A closed interstitial is reported through onAdClosed.
                    override fun onInterstitialAdClosed() {
                        callback.onAdClosed()
                    }
                })
                IronSource.loadInterstitial()
            }
        }
    }

    /**
     * The mediation URL and local mode are applied when the loader is created, and as in
     * onInitialized a missing "local" key throws here.
     */
    override fun createRewardedInterstitial(): VideoAdLoader {
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.length > 0) MediationConfig.Server.url = mediationUrl
        MediationConfig.IronSourceMode.local = params.getBoolean("local")
        return object : VideoAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: RewardedCallbackBase,
                dbId: Long?,
            ) {
                // Unlike the interstitial loader, rewarded loading never initializes the SDK
                // itself, so it reports failure at once.
                if (!this@IronSourceNetwork.initialized) {
                    callback.onAdLoadFailed("Ironsource not initialized")
                    return
                }
                val loader = this
                // The listener is registered before loadRewardedVideo, so the ready or failed
                // result of that load reaches this callback.
                IronSource.setManualLoadRewardedVideo(object : RewardedVideoManualListener {
                    override fun onRewardedVideoAdOpened() {
                        // Opening the video counts as shown, while the started and ended events
                        // are not forwarded.
                        callback.onAdShown()
                    }

                    override fun onRewardedVideoAdClosed() {
                        // loader.rewarded is true only if onRewardedVideoAdRewarded ran. The
                        // listener is removed after close, so later rewarded events no longer
                        // reach this callback.
                        callback.onRewardEarned(loader.rewarded)
                        IronSource.removeRewardedVideoListener()
                    }

                    override fun onRewardedVideoAvailabilityChanged(available: Boolean) {
                    }

                    override fun onRewardedVideoAdStarted() {
                    }

                    override fun onRewardedVideoAdEnded() {

                    }

                    // This only flags the reward, which is reported when the ad closes.
                    override fun onRewardedVideoAdRewarded(placement: Placement?) {
                        loader.rewarded = true
                    }

                    override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
                        callback.onAdShowFailed(error?.errorMessage ?: "Internal error")
                    }

                    override fun onRewardedVideoAdClicked(placement: Placement?) {
                        callback.onAdClicked()
                    }

                    override fun onRewardedVideoAdReady() {
                        callback.onAdLoaded(object : LoadedAd() {
                            override val networkName: String
                                get() = this@IronSourceNetwork.networkName

                            // show ignores onUnavailable, and availability is exposed through
                            // isReady instead.
                            override fun show(onUnavailable: (() -> Unit)?) {
                                IronSource.showRewardedVideo()
                            }

                            override val isReady: Boolean
                                get() = IronSource.isRewardedVideoAvailable()
                        })
                    }

                    override fun onRewardedVideoAdLoadFailed(error: IronSourceError?) {
                        // With a null error the message ends in "null", because the template
                        // prints the missing errorMessage.
                        callback.onAdLoadFailed("IronSource load failed: ${error?.errorMessage}")
                    }
                })
                IronSource.loadRewardedVideo()
            }
        }
    }
}
