package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Rewarded loader glue that bridges Adivery callbacks and UI presentation. */
internal class RewardedAdWrapper(
    val context: Context,
    private val adUnitId: String,
    val adCallback: RewardedCallbackBase
) {
    var rewarded = false

    val contentCallback = object : FullScreenContentCallback() {
        /**
         * Runs when ad clicked.
         */
        override fun onAdClicked() {
            adCallback.onAdClicked()
        }

        /**
         * Runs when ad dismissed full screen content.
         */
        override fun onAdDismissedFullScreenContent() {
            // The reward is reported only on dismissal, using the flag set by the show callback. A
            // dismissal without a reward passes false.
            adCallback.onRewardEarned(rewarded)
        }

        /**
         * Runs when ad failed to show full screen content.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            Logger.shared.debug("Admob: " + adError.message + " " + adError.cause)
            adCallback.onAdShowFailed(adError.message)
        }

        /**
         * Runs when ad impression.
         */
        override fun onAdImpression() {
            // "Shown" is reported on impression; the showed-full-screen event is ignored.
            adCallback.onAdShown()
        }

        /**
         * Runs when ad showed full screen content.
         */
        override fun onAdShowedFullScreenContent() {
            // Not used
        }
    }

    /**
     * Loads ad.
     */
    internal fun loadAd() {
        val request = AdRequest.Builder().build()
        RewardedAd.load(context, adUnitId, request, object : RewardedAdLoadCallback() {
            /**
             * Runs when ad loaded.
             */
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Logger.shared.info("Admob ad loaded " + rewardedAd.responseInfo)
                // Attached before the presenter is handed out, so events from show reach
                // adCallback.
                rewardedAd.fullScreenContentCallback = contentCallback
                adCallback.onAdLoaded(RewardedAdPresenter(this@RewardedAdWrapper, rewardedAd))
            }

            /**
             * Runs when ad failed to load.
             */
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                adCallback.onAdLoadFailed("AdMob: ${loadAdError.message}")
            }
        })
    }

    /**
     * Provides rewarded ad presenter.
     */
    private class RewardedAdPresenter(
        private val wrapper: RewardedAdWrapper,
        private val ad: RewardedAd
    ) : LoadedAd() {

        /**
         * Returns the network name.
         */
        override val networkName: String get() {
            return "ADMOB"
        }

        /**
         * Shows the loaded ad.
         */
        override fun show(adInitialization: (() -> Unit)?) {
            val context = wrapper.context
            // RewardedAd.show needs an Activity. Any other context reports a show failure and
            // nothing is displayed.
            if (context is Activity) {
                ad.show(context) { rewardItem -> onUserEarnedReward(wrapper, rewardItem) }
            } else {
                wrapper.adCallback.onAdShowFailed("Provided context must be instance of activity")
            }
        }

        /**
         * Checks whether preloaded.
         */
        override val isReady: Boolean get() {
            // A presenter exists only after onAdLoaded, so the ad is always already loaded.
            return true
        }

        companion object {
            /**
             * Runs when user earned reward.
             */
            private fun onUserEarnedReward(wrapper: RewardedAdWrapper, ignored: RewardItem) {
                // Only the fact of a reward is kept; the reward item's type and amount are
                // discarded.
                wrapper.rewarded = true
            }
        }
    }
}
