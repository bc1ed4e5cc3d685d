package com.adivery.sdk

/**
 * The callbacks do nothing by default; onAdClosed is the extra hook here.
 */
abstract class InterstitialAdListener : AdCallbackAdapter() {
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShown() {}
    open fun onAdClosed() {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
