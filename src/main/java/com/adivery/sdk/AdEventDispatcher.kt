/*
 * Forwards interstitial and rewarded ad lifecycle events to listeners, with each event in two
 * forms. One form takes a map keyed by placement ID and reaches only the listener registered under
 * that ID. The other takes a set and reaches every listener in it. The shown events and placement
 * logging also call AdSdkSettings.setBusy(false) before notifying, so the busy flag is cleared
 * even when no listener receives the event.
 */
package com.adivery.sdk

object AdEventDispatcher {
/**
 * If no listener is registered under placementId, the safe call makes this a no-op.
 */
fun notifyInterstitialClicked(listeners: Map<String, AdListener>, placementId: String) {
    listeners[placementId]?.onInterstitialAdClicked(placementId)
}

/**
 * Each listener gets the same placementId; an empty set notifies nobody.
 */
fun notifyInterstitialClicked(listeners: Set<AdListener>, placementId: String) {
    listeners.forEach { it.onInterstitialAdClicked(placementId) }
}

fun notifyInterstitialClosed(listeners: Map<String, AdListener>, placementId: String) {
    listeners[placementId]?.onInterstitialAdClosed(placementId)
}

fun notifyInterstitialClosed(listeners: Set<AdListener>, placementId: String) {
    listeners.forEach { it.onInterstitialAdClosed(placementId) }
}

fun notifyInterstitialLoaded(listeners: Map<String, AdListener>, placementId: String) {
    listeners[placementId]?.onInterstitialAdLoaded(placementId)
}

fun notifyInterstitialLoaded(listeners: Set<AdListener>, placementId: String) {
    listeners.forEach { it.onInterstitialAdLoaded(placementId) }
}

fun notifyInterstitialShown(listeners: Map<String, AdListener>, placementId: String) {
    // The busy flag is cleared before the lookup, so it is released even when the map has no entry
    // for placementId.
    AdSdkSettings.setBusy(false)
    listeners[placementId]?.onInterstitialAdShown(placementId)
}

fun notifyInterstitialShown(listeners: Set<AdListener>, placementId: String) {
    AdSdkSettings.setBusy(false)
    listeners.forEach { it.onInterstitialAdShown(placementId) }
}

fun notifyRewardedClicked(listeners: Map<String, AdListener>, placementId: String) {
    listeners[placementId]?.onRewardedAdClicked(placementId)
}

fun notifyRewardedClicked(listeners: Set<AdListener>, placementId: String) {
    listeners.forEach { it.onRewardedAdClicked(placementId) }
}

fun notifyRewardedClosed(listeners: Map<String, AdListener>,
    placementId: String,
    rewarded: Boolean
) {
    // The rewarded flag is passed through unchanged, so the listener learns whether the reward was
    // earned.
    listeners[placementId]?.onRewardedAdClosed(placementId, rewarded)
}

fun notifyRewardedClosed(listeners: Set<AdListener>,
    placementId: String,
    rewarded: Boolean
) {
    listeners.forEach { it.onRewardedAdClosed(placementId, rewarded) }
}

fun notifyRewardedLoaded(listeners: Map<String, AdListener>, placementId: String) {
    listeners[placementId]?.onRewardedAdLoaded(placementId)
}

fun notifyRewardedLoaded(listeners: Set<AdListener>, placementId: String) {
    listeners.forEach { it.onRewardedAdLoaded(placementId) }
}

fun notifyRewardedShown(listeners: Map<String, AdListener>, placementId: String) {
    AdSdkSettings.setBusy(false)
    listeners[placementId]?.onRewardedAdShown(placementId)
}

fun notifyRewardedShown(listeners: Set<AdListener>, placementId: String) {
    AdSdkSettings.setBusy(false)
    listeners.forEach { it.onRewardedAdShown(placementId) }
}

fun logPlacementEvent(listeners: Map<String, AdListener>, placementId: String, reason: String) {
    // Clearing busy here lets the caller start a new ad after a logged outcome.
    AdSdkSettings.setBusy(false)
    listeners[placementId]?.log(placementId, reason)
}

fun logPlacementEvent(listeners: Set<AdListener>, placementId: String, reason: String) {
    AdSdkSettings.setBusy(false)
    listeners.forEach { it.log(placementId, reason) }
}
}
