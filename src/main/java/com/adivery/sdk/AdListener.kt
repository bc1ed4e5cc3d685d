/*
 * Gives the app one callback for each full-screen event of three formats, interstitial, rewarded
 * and app-open, plus a per-placement log message. Every method is an open, empty default, so a
 * subclass overrides only the events it wants and ignores the rest. Only the rewarded close
 * carries a second value, the rewarded flag.
 */
package com.adivery.sdk

/**
 * The app's listener for full-screen ad events; every event does nothing by default.
 */
abstract class AdListener {
    open fun onInterstitialAdLoaded(placementId: String) {}
    open fun onInterstitialAdShown(placementId: String) {}
    open fun onInterstitialAdClicked(placementId: String) {}
    open fun onInterstitialAdClosed(placementId: String) {}
    open fun onRewardedAdLoaded(placementId: String) {}
    open fun onRewardedAdShown(placementId: String) {}
    open fun onRewardedAdClicked(placementId: String) {}
    open fun onRewardedAdClosed(placementId: String, rewarded: Boolean) {}
    open fun onAppOpenAdLoaded(placementId: String) {}
    open fun onAppOpenAdShown(placementId: String) {}
    open fun onAppOpenAdClicked(placementId: String) {}
    open fun onAppOpenAdClosed(placementId: String) {}
    open fun log(placementId: String, message: String) {}
}
