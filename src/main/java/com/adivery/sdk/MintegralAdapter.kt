/*
 * Connects the Mintegral ad SDK to the mediation layer for interstitial and rewarded video ads.
 * Before SDK setup and before building each loader, it copies the "local" flag and an optional
 * "mediation_url" from params into the shared MediationConfig. It then initializes the SDK on the
 * main thread with the app id and key. Each loader checks placement_id and unit_id, creates a
 * Mintegral handler, attaches a listener that turns SDK callbacks into calls on the given
 * callback, and starts the load. On success the listener hands back a LoadedAd whose show calls
 * the handler. fetchAd does no network work and completes with null.
 */
package com.adivery.sdk

import android.content.Context
import com.adivery.sdk.AdRequest2.AdNetwork
import com.adivery.sdk.AdRequest2.AdResponse
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener
import com.mbridge.msdk.system.a
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

class MintegralAdapter :
    NetworkAdapter("MINTEGRAL", "com.mbridge.msdk.MBridgeSDK") {

    override fun setLoggingEnabled(enabled: Boolean) {
    }

    override fun onInitialized() {
        // A missing "local" key makes getString throw, and the empty catch leaves
        // MintegralMode.local unchanged; otherwise only the exact value "true" sets it, and any
        // other value clears it.
        try {
            MediationConfig.MintegralMode.local = params.getString("local") == "true"
        } catch (e: Throwable) {
        }

        // optString returns an empty string for a missing key, so the server url is replaced only
        // when a non-empty value is given.
        val url = params.optString("mediation_url")
        if (url.isNotEmpty()) {
            MediationConfig.Server.url = url
        }

        // getString throws JSONException when app_id or app_key is missing, and nothing here
        // catches it, so setup stops before the SDK is initialized.
        val appId = params.getString("app_id")
        val appKey = params.getString("app_key")
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val map = sdk.getMBConfigurationMap(appId, appKey)

        // The configuration map is built on the calling thread; only the init call itself is
        // posted to the main thread.
        runOnMainThread {
            initSdk(sdk, map, this@MintegralAdapter)
        }
    }

    /**
     * Applies the same local flag and mediation url as onInitialized before returning a new
     * loader, so MediationConfig follows the current params each time a loader is built.
     */
    override fun createStaticInterstitial(): FullscreenAdLoader? {
        try {
            MediationConfig.MintegralMode.local = params.getString("local") == "true"
        } catch (e: Throwable) {
        }

        val url = params.optString("mediation_url")
        if (url.isNotEmpty()) {
            MediationConfig.Server.url = url
        }
        return InterstitialLoader()
    }

    override fun createRewardedInterstitial(): VideoAdLoader? {
        try {
            MediationConfig.MintegralMode.local = params.getString("local") == "true"
        } catch (e: Throwable) {
        }

        val url = params.optString("mediation_url")
        if (url.isNotEmpty()) {
            MediationConfig.Server.url = url
        }
        return object : VideoAdLoader() {
            /**
             * Each call builds its own handler, listener and failure holder, so separate loads
             * share no state.
             */
            override fun loadAd(context: Context, params: JSONObject, callback: RewardedCallbackBase, dbId: Long?) {
                val placementId =
                    params.optString("placement_id", "")
                val unitId = params.optString("unit_id")
                // A placement without both ids fails the load.
                if (placementId.isEmpty() || unitId.isEmpty()) {
                    callback.onAdLoadFailed("Mintegral: placement_id and unit_id are required")
                    return
                }
                // The handler is built with the application context from adivery rather than the
                // context passed to loadAd.
                val rewardVideoHandler = MBRewardVideoHandler(
                        adivery.application, placementId, unitId
                )
                // Filled in when the ad is shown, so a later show failure can report back.
                val action = Ref.ObjectRef<(() -> Unit)?>()
                // unitId is passed as the listener's placementId argument, so its later
                // findPlacement lookup for the completion event is keyed by the unit id.
                val listener = RewardedVideoListener(
                    callback,
                    rewardVideoHandler,
                    action,
                    this@MintegralAdapter,
                    unitId
                )
                rewardVideoHandler.setRewardVideoListener(
                        listener)
                // Results arrive only through the listener; loadAd returns before the ad is
                // loaded.
                rewardVideoHandler.load()
            }
        }
    }

    @Throws(JSONException::class)
    override fun getNetworkPlacement(placementId: String, network: AdNetwork): String {
        // The network placement is the network's "unit_id"; when that key is absent, getString
        // throws the declared JSONException.
        return network.json.getString("unit_id")
    }

    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdResponse?,
        count: Int
    ): CompletableFuture<AdResponse?> {
        // Runs emptyResult on the common pool and ignores every argument, so the future always
        // completes with null.
        return CompletableFuture.supplyAsync { emptyResult() }
    }

    class InterstitialLoader : FullscreenAdLoader() {
        override fun loadAd(
            context: Context,
            params: JSONObject,
            callback: InterstitialAdListener,
            dbId: Long?
        ) {
            val placementId =
                params.optString("placement_id", "")
            val unitId = params.optString("unit_id")
            // Missing ids fail the load.
            if (placementId.isEmpty() || unitId.isEmpty()) {
                callback.onAdLoadFailed("Mintegral: placement_id and unit_id are required")
                return
            }
            // Unlike the rewarded loader, the interstitial handler is built with the context
            // passed to loadAd.
            val newInterstitialHandler =
                MBNewInterstitialHandler(
                    context,
                    placementId,
                        unitId
                )
            newInterstitialHandler.setInterstitialVideoListener(
                MintegralInterstitialListener(
                    callback,
                    newInterstitialHandler
                )
            )
            newInterstitialHandler.load()
        }

        class MintegralInterstitialListener(
            private val callback: InterstitialAdListener,
            private val handler: MBNewInterstitialHandler
        ) : NewInterstitialListener {

            override fun onAdClicked(ids: MBridgeIds?) {
                callback.onAdClicked()
            }

            override fun onAdClose(ids: MBridgeIds?, reward: RewardInfo?) {
                callback.onAdClosed()
            }

            override fun onAdCloseWithNIReward(ids: MBridgeIds?, reward: RewardInfo?) {
            }

            override fun onAdShow(ids: MBridgeIds?) {
                callback.onAdShown()
            }

            override fun onEndcardShow(ids: MBridgeIds?) {
            }

            override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
            }

            override fun onResourceLoadFail(ids: MBridgeIds?, reason: String?) {
                // The reason is put into the message as it stands, so a null reason shows up as
                // the text "null"; the failure is both reported and logged.
                callback.onAdLoadFailed("Mintegral load failed: $reason")
                Logger.shared.info("Mintegral load failed: $reason")
            }

            override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                // The ad counts as loaded only after its resources finish loading;
                // onLoadCampaignSuccess does nothing.
                callback.onAdLoaded(InterstitialShowAction(handler))
            }

            override fun onShowFail(ids: MBridgeIds?, reason: String?) {
                callback.onAdShowFailed("Mintegral show failed: $reason")
            }

            override fun onVideoComplete(ids: MBridgeIds?) {
            }

            class InterstitialShowAction(private val handler: MBNewInterstitialHandler) :
                LoadedAd() {
                override fun show(failCallback: (() -> Unit)?) {
                    handler.show()
                }

                override val isReady: Boolean get() {
                    return true
                }
            }
        }
    }


    private class RewardedVideoListener(
        val callback: RewardedCallbackBase,
        private val handler: MBRewardVideoHandler,
        private val failCB: Ref.ObjectRef<(() -> Unit)?>,
        val adapter: MintegralAdapter,
        val placementId: String
    ) :
        RewardVideoListener {
        override fun onAdClose(ids: MBridgeIds?, reward: RewardInfo?) {
            // The earned flag is true only when a reward is present and reports a complete view; a
            // null reward gives false.
            callback.onRewardEarned(reward?.isCompleteView ?: false)
            if (reward?.isCompleteView == true) {
                // The "complete" event is queued only for a complete view, and only when
                // findPlacement finds an entry with a network.
                val entry = adapter.findPlacement(placementId)
                entry?.network?.events?.enqueueEvents("complete")
            }
        }

        override fun onAdShow(ids: MBridgeIds?) {
            callback.onAdShown()
        }

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            callback.onAdClicked()
        }

        override fun onVideoComplete(ids: MBridgeIds?) {
        }

        override fun onLoadSuccess(ids: MBridgeIds?) {
            Logger.shared.debug("mbrdige load success")
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) {
            Logger.shared.debug("load failed: $message")
            callback.onAdLoadFailed(message ?: "MBridge: no fill")
        }

        override fun onShowFail(ids: MBridgeIds?, message: String?) {
            // Runs the failure callback that RewardedShowAction stored before showing, then
            // reports the failure; if show was never called, the holder is empty and only the
            // report happens.
            this.failCB.element?.invoke()
            callback.onAdShowFailed(message ?: "MBridge: Unknown Error")
        }

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            Logger.shared.debug("Mbridge ad ready to show")
            // Passes the same holder that this listener reads in onShowFail, which links the show
            // action and failure handling.
            callback.onAdLoaded(RewardedShowAction(handler, failCB))
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
        }

        class RewardedShowAction(
            private val handler: MBRewardVideoHandler,
            private val failCB: Ref.ObjectRef<(() -> Unit)?>
        ) : LoadedAd() {
            override fun show(failCallback: (() -> Unit)?) {
                // Stored for RewardedVideoListener.onShowFail, which reads the same holder, before
                // the show that may fail at once.
                this.failCB.element = failCallback
                handler.show()
            }

            override val isReady: Boolean get() {
                return true
            }
        }
    }

    companion object {
        /**
         * The init outcome is only logged, so a failed init reaches no callback and later loads
         * still go ahead.
         */
        private fun initSdk(
            sdk: a,
            map: Map<String, String>,
            self: MintegralAdapter
        ) {
            return sdk.init(map, self.adivery.application, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    Logger.shared.debug("Mintegral init SUCCESS")
                }

                override fun onInitFail(error: String?) {
                    Logger.shared.debug("Mintegral init failed: $error")
                }
            })
        }

        private fun emptyResult(): AdResponse? {
            return null
        }
    }
}
