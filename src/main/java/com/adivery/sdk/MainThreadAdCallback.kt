/*
 * Wraps an AdListenerAdapter so that view-ready, click, load-failure and show-failure events reach
 * it through runOnMainThread. Events not overridden here use AdListenerAdapter's own handling on
 * the wrapper and never reach the wrapped callback.
 */
package com.adivery.sdk

import android.view.View

internal class MainThreadAdCallback(private val callback: AdListenerAdapter) : AdListenerAdapter() {

    override fun onAdViewReady(adView: View) {
        runOnMainThread { callback.onAdViewReady(adView) }
    }

    override fun onAdClicked() {
        runOnMainThread { callback.onAdClicked() }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread { callback.onAdLoadFailed(reason) }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread { callback.onAdShowFailed(reason) }
    }

}
