package com.adivery.sdk

/**
 * Wraps an [AdListener], dropping repeated loaded events for a placement and
 * announcing the next ready ad again after one is closed.
 */
internal class CappedAdListener(
    val wrappedListener: AdListener,
    private val adManager: AdController
) : AdListener() {
    /**
     * Shared by all three ad types and keyed only by placement id. No entry or CLOSED lets a
     * loaded event through; LOADED and SHOWN drop it.
     */
    private val placementStates = HashMap<String, PlacementState>()

    override fun onAppOpenAdLoaded(placementId: String) {
        // This check is needed to prevent double ad preloading.
        val state = placementStates[placementId]
        // A second loaded event while the ad is still LOADED or already SHOWN is dropped, so the
        // app hears of each ready ad once.
        if (state == null || state == PlacementState.CLOSED) {
            placementStates[placementId] = PlacementState.LOADED
            wrappedListener.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onInterstitialAdLoaded(placementId: String) {
        // This check is needed to prevent double ad preloading.
        val state = placementStates[placementId]
        if (state == null || state == PlacementState.CLOSED) {
            // Here the listener is called before the state is set, unlike the app-open and
            // rewarded variants.
            wrappedListener.onInterstitialAdLoaded(placementId)
            placementStates[placementId] = PlacementState.LOADED
        }
    }

    override fun onRewardedAdLoaded(placementId: String) {
        // This check is needed to prevent double ad preloading.
        val state = placementStates[placementId]
        if (state == null || state == PlacementState.CLOSED) {
            placementStates[placementId] = PlacementState.LOADED
            wrappedListener.onRewardedAdLoaded(placementId)
        }
    }

    override fun onAppOpenAdShown(placementId: String) {
        // SHOWN stays until the close, so any loaded event before then is dropped.
        placementStates[placementId] = PlacementState.SHOWN
        wrappedListener.onAppOpenAdShown(placementId)
    }

    override fun onInterstitialAdShown(placementId: String) {
        placementStates[placementId] = PlacementState.SHOWN
        wrappedListener.onInterstitialAdShown(placementId)
    }

    override fun onRewardedAdShown(placementId: String) {
        placementStates[placementId] = PlacementState.SHOWN
        wrappedListener.onRewardedAdShown(placementId)
    }

    override fun onAppOpenAdClicked(placementId: String) {
        wrappedListener.onAppOpenAdClicked(placementId)
    }

    override fun onInterstitialAdClicked(placementId: String) {
        wrappedListener.onInterstitialAdClicked(placementId)
    }

    override fun onRewardedAdClicked(placementId: String) {
        wrappedListener.onRewardedAdClicked(placementId)
    }

    override fun log(placementId: String, message: String) {
        // While an ad is ready, only these errors are passed on.
        if (!adManager.isReady(placementId) || "Impression cap exceeded" == message || "Internal error" == message || "Placement id not active" == message) {
            wrappedListener.log(placementId, message)
        }
    }

    override fun onAppOpenAdClosed(placementId: String) {
        wrappedListener.onAppOpenAdClosed(placementId)
        // CLOSED is set after the close is forwarded, so the next loaded event is not dropped.
        placementStates[placementId] = PlacementState.CLOSED

        // An ad that became ready while this one was on screen had its loaded event dropped, so it
        // is announced here. Example: ad A is shown, B loads and is dropped, A closes, and B is
        // reported as loaded.
        if (adManager.isReady(placementId)) {
            placementStates[placementId] = PlacementState.LOADED
            wrappedListener.onAppOpenAdLoaded(placementId)
        }
    }

    override fun onInterstitialAdClosed(placement: String) {
        wrappedListener.onInterstitialAdClosed(placement)
        placementStates[placement] = PlacementState.CLOSED

        if (adManager.isReady(placement)) {
            placementStates[placement] = PlacementState.LOADED
            wrappedListener.onInterstitialAdLoaded(placement)
        }
    }

    override fun onRewardedAdClosed(placementId: String, complete: Boolean) {
        wrappedListener.onRewardedAdClosed(placementId, complete)
        placementStates[placementId] = PlacementState.CLOSED

        if (adManager.isReady(placementId)) {
            placementStates[placementId] = PlacementState.LOADED
            wrappedListener.onRewardedAdLoaded(placementId)
        }
    }

    // Two wrappers are equal when they wrap the same listener, so a listener set twice is held once.
    override fun equals(other: Any?): Boolean = other is CappedAdListener && other.wrappedListener == wrappedListener

    override fun hashCode(): Int = wrappedListener.hashCode()
}
