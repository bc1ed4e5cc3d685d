/*
 * Adapts the Chartboost SDK to the NetworkAdapter contract, offering rewarded video and no fetched
 * response. onInitialized applies consent, local mode and the mediation server URL from the
 * network params, then starts the SDK. createRewardedInterstitial reapplies the mode and URL and
 * returns a loader. Each load installs a delegate that filters callbacks by ad unit id, wraps a
 * cached video in a LoadedAd, and forwards shown, clicked, reward and failure events to the
 * callback while queuing placement events.
 */
package com.adivery.sdk

import android.content.Context
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class ChartboostNetwork : NetworkAdapter(
    "CHARTBOOST", "com.chartboost.sdk.Chartboost"
) {
    /**
     * The returned future completes asynchronously with a null response, and no argument is used.
     */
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
        Logger.shared.debug("chartoost initialize called")

        // Behavioral data-use consent is granted only when GDPR is required.
        if (gdprRequired) {
            Chartboost.setPIDataUseConsent(
                adivery.application,
                Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
            )
        }
        // If "local" is missing, getString throws and the previous mode stays; any value but
        // exactly "true" sets it to false.
        try {
            MediationConfig.ChartboostMode.local = params.getString("local").equals("true")
        } catch (e: Throwable) {
        }
        // An absent or empty mediation_url leaves the configured server URL unchanged.
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.length > 0) MediationConfig.Server.url = mediationUrl

        // getString throws when app_id or signature_id is missing, which skips the settings below.
        Chartboost.startWithAppId(
            adivery.application,
            params.getString("app_id"),
            params.getString("signature_id")
        )
        Chartboost.setShouldPrefetchVideoContent(true)
        Chartboost.setAutoCacheAds(true)
        Chartboost.setLoggingLevel(CBLogging.Level.ALL)
    }

    /**
     * The Adivery placement id is ignored; the Chartboost location is the network entry's
     * ad_unit_id, and a missing key throws.
     */
    public override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        return network.json.getString("ad_unit_id")
    }

    public override fun createRewardedInterstitial(): VideoAdLoader {
        try {
            MediationConfig.ChartboostMode.local = params.getString("local").equals("true")
        } catch (e: Throwable) {
        }
        val mediationUrl = params.optString("mediation_url")
        if (mediationUrl.length > 0) MediationConfig.Server.url = mediationUrl
        return object : VideoAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: RewardedCallbackBase,
                dbId: Long?,
            ) {
                val adUnitId = params.optString("ad_unit_id")
                // With no ad_unit_id the load returns without any callback, so the caller gets
                // neither a loaded nor a failed result.
                if (adUnitId.isEmpty()) return
                val loader = this
                // Each delegate method compares the reported id with adUnitId, so events for other
                // locations do not reach this load's callback.
                Chartboost.setDelegate(object : ChartboostDelegate() {
                    override fun didCacheRewardedVideo(id: String?) {
                        if (id == adUnitId) {
                            callback.onAdLoaded(object : LoadedAd() {
                                // Readiness and show both ask Chartboost whether this location's
                                // video is still cached; if it is not, show calls onUnavailable
                                // instead.
                                override val isReady: Boolean get() = Chartboost.hasRewardedVideo(id)
                                override fun show(onUnavailable: (() -> Unit)?) {
                                    if (Chartboost.hasRewardedVideo(id)) {
                                        Chartboost.showRewardedVideo(id)
                                    } else onUnavailable?.invoke()

                                }
                            })
                        }
                    }

                    override fun didClickRewardedVideo(id: String?) {
                        if (id == adUnitId) {
                            callback.onAdClicked()
                        }
                    }

                    // rewarded is set only in didCompleteRewardedVideo, so closing before
                    // completion reports no reward, while complete then close gives
                    // onRewardEarned(true).
                    override fun didCloseRewardedVideo(id: String?) {
                        if (id == adUnitId) {
                            callback.onRewardEarned(loader.rewarded)
                        }
                    }

                    override fun didCompleteRewardedVideo(id: String?, reward: Int) {
                        if (id == adUnitId) {
                            loader.rewarded = true
                            findPlacement(adUnitId)?.network?.events?.enqueueEvents("complete")
                        }
                    }

                    override fun didDismissRewardedVideo(id: String?) {
                    }

                    override fun didDisplayRewardedVideo(id: String?) {
                        if (id == adUnitId) {
                            callback.onAdShown()
                            findPlacement(adUnitId)?.network?.events?.enqueueEvents("impression")
                        }
                    }

                    override fun didFailToLoadRewardedVideo(
                        id: String?,
                        e: CBError.CBImpressionError?,
                    ) {
                        if (id == adUnitId) callback.onAdLoadFailed(e.toString())
                        // The placement's stream is asked to fetch again after any failed load
                        findPlacement(adUnitId)?.stream?.retryFetch()
                    }
                })
                // Caching starts the load, and its result arrives only through the delegate
                // installed above, so the delegate must be set first.
                Chartboost.cacheRewardedVideo(adUnitId)
            }
        }
    }

    public override fun setLoggingEnabled(enabled: Boolean) {
    }
}
