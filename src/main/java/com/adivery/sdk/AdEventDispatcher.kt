package com.adivery.sdk

/**
 * Each event has two forms: the map form reaches only the listener registered under placementId
 * and does nothing if none is, while the set form reaches every listener.
 */
fun HashMap<String, PlacementCallbacks>.notifyInterstitialClicked(placementId: String) {
    this[placementId]?.onInterstitialAdClicked(placementId)
}

fun Set<PlacementCallbacks>.notifyInterstitialClicked(placementId: String) {
    forEach { it.onInterstitialAdClicked(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyInterstitialClosed(placementId: String) {
    this[placementId]?.onInterstitialAdClosed(placementId)
}

fun Set<PlacementCallbacks>.notifyInterstitialClosed(placementId: String) {
    forEach { it.onInterstitialAdClosed(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyInterstitialLoaded(placementId: String) {
    this[placementId]?.onInterstitialAdLoaded(placementId)
}

fun Set<PlacementCallbacks>.notifyInterstitialLoaded(placementId: String) {
    forEach { it.onInterstitialAdLoaded(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyInterstitialShown(placementId: String) {
    // The busy flag is cleared before listeners run, so a listener that starts another ad sees the
    // SDK as free. Clicked, closed and loaded events leave the flag as it is.
    AdSdkSettings.setBusy(false)
    this[placementId]?.onInterstitialAdShown(placementId)
}

fun Set<PlacementCallbacks>.notifyInterstitialShown(placementId: String) {
    AdSdkSettings.setBusy(false)
    forEach { it.onInterstitialAdShown(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyRewardedClicked(placementId: String) {
    this[placementId]?.onRewardedAdClicked(placementId)
}

fun Set<PlacementCallbacks>.notifyRewardedClicked(placementId: String) {
    forEach { it.onRewardedAdClicked(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyRewardedClosed(
    placementId: String,
    rewarded: Boolean
) {
    this[placementId]?.onRewardedAdClosed(placementId, rewarded)
}

fun Set<PlacementCallbacks>.notifyRewardedClosed(
    placementId: String,
    rewarded: Boolean
) {
    forEach { it.onRewardedAdClosed(placementId, rewarded) }
}

fun HashMap<String, PlacementCallbacks>.notifyRewardedLoaded(placementId: String) {
    this[placementId]?.onRewardedAdLoaded(placementId)
}

fun Set<PlacementCallbacks>.notifyRewardedLoaded(placementId: String) {
    forEach { it.onRewardedAdLoaded(placementId) }
}

fun HashMap<String, PlacementCallbacks>.notifyRewardedShown(placementId: String) {
    AdSdkSettings.setBusy(false)
    this[placementId]?.onRewardedAdShown(placementId)
}

fun Set<PlacementCallbacks>.notifyRewardedShown(placementId: String) {
    AdSdkSettings.setBusy(false)
    forEach { it.onRewardedAdShown(placementId) }
}

fun HashMap<String, PlacementCallbacks>.logPlacementEvent(placementId: String, reason: String) {
    // The flag is cleared even when no listener is registered for placementId.
    AdSdkSettings.setBusy(false)
    this[placementId]?.log(placementId, reason)
}

fun Set<PlacementCallbacks>.logPlacementEvent(placementId: String, reason: String) {
    AdSdkSettings.setBusy(false)
    forEach { it.log(placementId, reason) }
}
