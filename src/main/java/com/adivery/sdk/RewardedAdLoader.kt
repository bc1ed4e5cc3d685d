/*
 * Loads rewarded ads for a placement through a network adapter and relays every stream event to
 * the caller's PlacementAd. The adapter receives three pieces. The first is a callback that
 * forwards events. The second is a factory that arms the completion event and builds the rewarded
 * interstitial. The third is a show handler that checks the impression cap, then either attaches
 * the ad to the Activity or shows it directly, and finally sets the stream's result to null.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context

class RewardedAdLoader(adivery: Adivery2) : AdLoaderBase<PlacementAd, Context>(adivery) {

    override fun requestNetwork(
        context: Context,
        placementId: String,
        adNetwork: AdRequest2.AdNetwork,
        networkAdapter: NetworkAdapter,
        serverResponse: AdRequest2.AdResponse,
        callback: PlacementAd
    ) {
        networkAdapter.createStream(context, placementId, "REWARDED", adNetwork, serverResponse,
            object : RewardedCallbackBase() {
                override fun onRewardEarned(rewarded: Boolean) {
                    callback.onRewardEarned(rewarded)
                    // The caller hears of the reward first; if the placement or its stream is
                    // missing, the call is skipped.
                    networkAdapter.findPlacement(placementId)?.stream?.prepareAndConsume()
                }

                override fun onAdClicked() {
                    callback.onAdClicked()
                }

                override fun onAdLoadFailed(reason: String) {
                    callback.onAdLoadFailed(reason)
                }

                override fun onAdLoaded(loadedAd: LoadedAd) {
                    // The base handling runs before the caller is told the ad loaded.
                    super.onAdLoaded(loadedAd)
                    callback.onAdLoaded(loadedAd)
                }

                override fun onAdShowFailed(reason: String) {
                    callback.onAdShowFailed(reason)
                }

                override fun onAdShown() {
                    callback.onAdShown()
                }
            }, { response ->
                // The "complete" event of the response this ad came from (a network that fetches
                // none keeps the first) is queued only once the reward listener fires.
                callback.rewardedListener = { (response ?: serverResponse).events.enqueueEvents("complete") }
                networkAdapter.createRewardedInterstitial()
            }, {
                _, clickListener ->
                val ad = networkAdapter.findPlacement(placementId)?.stream?.data
                val capper = adivery.impressionCapper
                // refuse to show once the placement's impression cap is reached
                if (capper != null && !capper.canShow(placementId)) {
                    callback.onAdShowFailed("Impression cap exceeded")
                    return@createStream  false
                }else if (context is Activity && ad is ActivityListener) {
                    ad.onActivityAttached(context)
                } else {
                    // When no placement, stream or data exists, nothing is shown, yet the handler
                    // still returns true.
                    ad?.show(clickListener)
                }
                // Reached on both show paths, never after a cap refusal.
                networkAdapter.findPlacement(placementId)?.stream?.setResult(null)
                // true tells createStream the show went ahead; the cap branch returns false
                // instead.
                true
            })
    }

}
