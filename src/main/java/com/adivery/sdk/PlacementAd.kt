/*
 * Wraps a RewardedCallbackBase to enforce an impression cap per placement. Each event is forwarded
 * to the wrapped callback on the main thread. A loaded ad is passed on inside a wrapper whose show
 * first asks manager.canShow(placementId), and reports a show failure if that is refused.
 * onAdShown records an impression before forwarding. rewardedListener runs only when a reward was
 * earned, and before the wrapped callback hears of it.
 */
package com.adivery.sdk

class PlacementAd(
    private val placementId: String,
    private val manager: ImpressionCapper,
    private val callback: RewardedCallbackBase
) : RewardedCallbackBase() {

    var rewardedListener: (() -> Unit)? = null

    override fun onRewardEarned(rewarded: Boolean) {
        runOnMainThread {
            if (rewarded) {
                rewardedListener?.invoke()
            }
            callback.onRewardEarned(rewarded)
        }
    }

    override fun onAdClicked() {
        runOnMainThread {
            callback.onAdClicked()
        }
    }

    override fun onAdLoadFailed(errorMessage: String) {
        runOnMainThread {
            callback.onAdLoadFailed(errorMessage)
        }
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        super.onAdLoaded(loadedAd)
        runOnMainThread {
            callback.onAdLoaded(
                object : LoadedAd() {
                    override fun show(showAdRunnable: (() -> Unit)?) {
                        // The cap is checked when show is called, not when the ad loads, so an ad
                        // loaded under the cap can still be refused later.
                        if (manager.canShow(placementId)) {
                            loadedAd.show(showAdRunnable)
                        } else {
                            // This goes through this wrapper's own onAdShowFailed, so the failure
                            // reaches the wrapped callback on the main thread.
                            onAdShowFailed("Impression Cap exceeded.")
                        }
                    }
                })
        }
    }

    override fun onAdShowFailed(errorMessage: String) {
        runOnMainThread {
            callback.onAdShowFailed(errorMessage)
        }
    }

    override fun onAdShown() {
        // The impression is recorded on the calling thread before the hop to the main thread, so a
        // later canShow already counts it.
        manager.recordImpression(placementId)
        runOnMainThread {
            callback.onAdShown()
        }
    }
}
