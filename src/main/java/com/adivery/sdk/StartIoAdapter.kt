/*
 * Adapts the Start.io SDK to the mediation layer for fullscreen and rewarded video ads.
 * onInitialized reads app_id, local and mediation_url from params, writes the last two into
 * MediationConfig and starts the SDK. Each loader then creates a StartAppAd per request. Load
 * listeners wrap a received ad in a LoadedAd that forwards readiness and showing, and display
 * listeners turn Start.io events into mediation callbacks; fetchAd performs no request.
 */
package com.adivery.sdk

import android.content.Context
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

internal class StartIoAdapter : NetworkAdapter(
    "StartIO", "com.startapp.sdk.adsbase.StartAppSDK"
) {
    /**
     * Handed out through onAdLoaded; show ignores adLoadResult and reports events to callback
     * through StartIoShowCallback.
     */
    internal class StartIoInterstitialAd(
        private val startAd: StartAppAd, private val callback: InterstitialAdListener,
        private val adapter: StartIoAdapter
    ) : LoadedAd() {
        override val networkName: String get() {
            return adapter.networkName
        }

        override val isReady: Boolean
            get() = startAd.isReady

        override fun show(adLoadResult: (() -> Unit)?) {
            startAd.showAd(StartIoShowCallback(callback))
        }
    }

    /**
     * Maps each Start.io display event to one InterstitialAdListener call; when ad is null, the
     * failure text ends in "null".
     */
    private class StartIoShowCallback internal constructor(
        private val callback: InterstitialAdListener
    ) :
        AdDisplayListener {
        override fun adClicked(ad: Ad?) {
            callback.onAdClicked()
        }

        override fun adDisplayed(ad: Ad?) {
            callback.onAdShown()
        }

        override fun adHidden(ad: Ad?) { callback.onAdClosed() }
        override fun adNotDisplayed(ad: Ad?) {
            callback.onAdShowFailed("Startio show ad faild: " + ad?.errorMessage)
        }
    }

    /**
     * Created per load and holds the same StartAppAd the load was issued on, so the wrapped ad
     * shows that loaded content.
     */
    private class StartIoInterstitialListener(
        private val callback: InterstitialAdListener,
        private val startAd: StartAppAd, private val adapter: StartIoAdapter
    ) :
        AdEventListener {
        override fun onReceiveAd(receivedAd: Ad) {
            callback.onAdLoaded(StartIoInterstitialAd(startAd, callback, adapter))
        }

        /**
         * The same message is logged and passed to the callback.
         */
        override fun onFailedToReceiveAd(ad: Ad?) {
            Logger.shared.debug("StartIO failed to load ad: " + ad?.errorMessage)
            callback.onAdLoadFailed("StartIO failed to load ad: " + ad?.errorMessage)
        }
    }

    private class StartIoRewardedAd(
        private val startAd: StartAppAd, private val callback: RewardedCallbackBase,
        private val adapter: StartIoAdapter
    ) : LoadedAd() {
        override val networkName: String get() {
            return adapter.networkName
        }

        override val isReady: Boolean
            get() = startAd.isReady

        override fun show(adLoadResult: (() -> Unit)?) {
            startAd.showAd(StartIoRewardedShowCallback(callback))
        }
    }

    private class StartIoRewardedListener(
        private val callback: RewardedCallbackBase,
        private val startAd: StartAppAd, private val adapter: StartIoAdapter
    ) : AdEventListener {
        override fun onReceiveAd(receivedAd: Ad) {
            // onAdLoaded fires before the video listener is attached, and the listener reports the
            // reward as true each time Start.io invokes it.
            callback.onAdLoaded(StartIoRewardedAd(startAd, callback, adapter))
            // Grant the reward once the video has been watched to the end
            startAd.setVideoListener { callback.onRewardEarned(true) }
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            Logger.shared.debug("StartIO failed to load ad: " + ad?.errorMessage)
            callback.onAdLoadFailed("StartIO failed to load ad: " + ad?.errorMessage)
        }
    }

    private class StartIoRewardedShowCallback internal constructor(
        private val callback: RewardedCallbackBase
    ) : AdDisplayListener {
        override fun adClicked(ad: Ad?) {
            callback.onAdClicked()
        }

        override fun adDisplayed(ad: Ad?) {
            callback.onAdShown()
        }

        /**
         * Closing a rewarded ad sends no callback here, unlike adHidden in StartIoShowCallback.
         */
        override fun adHidden(ad: Ad?) {}
        override fun adNotDisplayed(ad: Ad?) {
            callback.onAdShowFailed("StartIO show ad failed: " + ad?.errorMessage)
        }

    }

    /**
     * Logging settings have no effect for this network.
     */
    override fun setLoggingEnabled(enabled: Boolean) {}
    override fun onInitialized() {
        // optBoolean gives false and optString gives an empty string when the key is missing.
        val local = params.optBoolean("local")
        val appId = params.optString("app_id")
        // Without app_id, neither MediationConfig nor the SDK is touched, and the caller hears of
        // it only through the debug log.
        if (appId.length == 0) {
            Logger.shared.debug("StartIO init failed: not app_id found")
            return
        }
        val medUrl = params.optString("mediation_url")
        // Only a non-empty mediation_url replaces the current MediationConfig value.
        if (medUrl.length > 0) MediationConfig.Server.url = medUrl
        // local is written even when false, so each init overwrites the previous mode.
        MediationConfig.StartIOMode.local = local
        StartAppSDK.init(application, appId)
        // Return ads are switched off straight after init.
        StartAppSDK.enableReturnAds(false)
    }

    /**
     * Each loadAd builds a fresh StartAppAd in FULLPAGE mode for the given context; the loadAd
     * params and dbId are not used.
     */
    public override fun createStaticInterstitial(): FullscreenAdLoader {
        return object : FullscreenAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: InterstitialAdListener,
                dbId: Long?
            ) {
                val startAd = StartAppAd(context)
                startAd.loadAd(
                    StartAppAd.AdMode.FULLPAGE, null,
                    StartIoInterstitialListener(callback, startAd, this@StartIoAdapter)
                )
            }
        }
    }

    override fun createRewardedInterstitial(): VideoAdLoader {
        // Repeats the MediationConfig writes from onInitialized, so creating the rewarded loader
        // reapplies mediation_url and local from params.
        val medUrl = params.optString("mediation_url")
        if (medUrl.length > 0) MediationConfig.Server.url = medUrl
        val local = params.optBoolean("local")
        MediationConfig.StartIOMode.local = local
        return object : VideoAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: RewardedCallbackBase,
                dbId: Long?
            ) {
                val startAd = StartAppAd(context)
                // In REWARDED_VIDEO mode the listener attaches the reward callback only after
                // loading succeeds.
                startAd.loadAd(
                    StartAppAd.AdMode.REWARDED_VIDEO, null,
                    StartIoRewardedListener(callback, startAd, this@StartIoAdapter)
                )
            }
        }
    }

    /**
     * The network argument is ignored; placement "abc" maps to "startIO:abc".
     */
    override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        return "startIO:$placementId"
    }

    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdRequest2.AdResponse?,
        count: Int
    ): CompletableFuture<AdRequest2.AdResponse?> {
        // Callers always get a future that completes with a null response.
        return CompletableFuture.supplyAsync({
            null
        })
    }
}
