package com.adivery.sdk

/**
 * The callbacks do nothing by default; onAdReady is the extra hook here.
 */
abstract class InterstitialAdListener : AdCallbackAdapter() {
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShown() {}
    open fun onAdReady() {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
