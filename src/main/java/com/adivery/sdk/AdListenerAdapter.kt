/*
 * Supplies empty defaults for AdNotifier's abstract callbacks and a view-ready hook, so subclasses
 * override only what they need.
 */
package com.adivery.sdk

import android.view.View

abstract class AdListenerAdapter : AdNotifier() {
    open fun onAdViewReady(adView: View) {}
    open override fun onAdLoadFailed(reason: String) {}
    open override fun onAdShowFailed(reason: String) {}
    open override fun onAdClicked() {}
}
