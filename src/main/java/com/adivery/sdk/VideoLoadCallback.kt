/*
 * Forwards rewarded-video events, including onRewardEarned, to the caller's listener only while
 * its AdLoader2 reports isLoading.
 */
package com.adivery.sdk

internal class VideoLoadCallback(
    private val adLoader: AdLoader2,
    private val callback: RewardedCallbackBase
) : RewardedCallbackBase() {

    override fun onRewardEarned(rewarded: Boolean) {
        if (adLoader.isLoading) callback.onRewardEarned(rewarded)
    }

    override fun onAdClicked() {
        if (adLoader.isLoading) callback.onAdClicked()
    }

    override fun onAdLoadFailed(reason: String) {
        // A load failure is handed to the loader's fail rather than the listener.
        if (adLoader.isLoading) adLoader.fail(reason)
    }

    override fun onAdLoaded(ad: LoadedAd) {
        if (adLoader.isLoading) {
            // The listener gets the ad first; the loader's succeed is called only afterwards,
            // still inside the isLoading check.
            callback.onAdLoaded(ad)
            adLoader.succeed()
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isLoading) callback.onAdShowFailed(reason)
    }

    override fun onAdShown() {
        if (adLoader.isLoading) callback.onAdShown()
    }

}
