package com.adivery.sdk

import android.view.View

/**
 * Gates events on the loader state; once the load has failed, later events are dropped. succeed
 * leaves the loader loading, so clicks and show failures of a loaded banner still pass.
 */
internal class BannerLoadCallback(
    private val adLoader: AdLoader2,
    private val callback: AdListenerAdapter
) : AdListenerAdapter() {
    override fun onAdViewReady(adView: View) {
        // Every ready view reaches the callback until the load fails.
        if (adLoader.isLoading) {
            callback.onAdViewReady(adView)
            adLoader.succeed()
        }
    }

    override fun onAdClicked() {
        if (adLoader.isLoading) {
            callback.onAdClicked()
        }
    }

    override fun onAdLoadFailed(reason: String) {
        if (adLoader.isLoading) {
            // Load failures go to the loader, not straight to the callback.
            adLoader.fail(reason)
        }
    }

    override fun onAdShowFailed(reason: String) {
        if (adLoader.isLoading) {
            callback.onAdShowFailed(reason)
        }
    }
}
