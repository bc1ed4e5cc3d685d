/*
 * Supplies empty default handlers, adding onAdLoaded with the loaded Ad2, for fullscreen and
 * native listeners.
 */
package com.adivery.sdk

abstract class FullscreenAdListener : AdNotifier() {
    override fun onAdLoadFailed(reason: String) {}
    open fun onAdShown() {}
    open fun onAdLoaded(ad: Ad2) {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
