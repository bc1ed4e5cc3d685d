/*
 * Passes FullscreenAdListener events to the caller only while its AdLoader2 reports isLoading. A
 * load failure goes to the loader's fail instead of the caller. A loaded ad reaches the caller
 * before the loader's succeed is called.
 */
package com.adivery.sdk

internal class NativeLoadCallback(
    private val adLoader: AdLoader2,
    private val callback: FullscreenAdListener
) : FullscreenAdListener() {

    override fun onAdClicked() {
        if (adLoader.isLoading) callback.onAdClicked()
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isLoading) adLoader.fail(reason)
    }

    override fun onAdLoaded(ad: Ad2) {
        if (adLoader.isLoading) {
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
