/*
 * Forwards interstitial events to the caller's listener only while the paired AdLoader2 reports
 * isLoading, and routes load results to that loader.
 */
package com.adivery.sdk

internal class FullscreenLoadCallback(
    private val adLoader: AdLoader2,
    private val callback: InterstitialAdListener
) : InterstitialAdListener() {

    override fun onAdClosed() {
        if (adLoader.isLoading) callback.onAdClosed()
    }

    override fun onAdClicked() {
        if (adLoader.isLoading) callback.onAdClicked()
    }

    override fun onAdLoadFailed(reason: String) {
        // A load failure goes to the loader's fail, not directly to the listener.
        if (adLoader.isLoading) adLoader.fail(reason)
    }

    override fun onAdLoaded(ad: LoadedAd) {
        if (adLoader.isLoading) {
            // The listener receives the ad before succeed is called, while the isLoading check
            // above still held true.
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
