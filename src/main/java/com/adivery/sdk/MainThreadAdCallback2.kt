/*
 * Wraps a FullscreenAdListener and reposts each event it overrides to the main thread through
 * runOnMainThread. The wrapped listener then receives the event with the same arguments. The
 * loaded Ad2 and the failure reasons are passed through unchanged, so this class only changes the
 * thread of delivery.
 */
package com.adivery.sdk

class MainThreadAdCallback2(private val callback: FullscreenAdListener) :
    FullscreenAdListener() {
    override fun onAdClicked() {
        runOnMainThread {
            deliverClicked(
                this
            )
        }
    }

    override fun onAdLoaded(ad: Ad2) {
        runOnMainThread {
            deliverLoaded(
                this,
                ad
            )
        }
    }

    override fun onAdLoadFailed(reason: String) {
        runOnMainThread {
            deliverLoadFailed(
                this,
                reason
            )
        }
    }

    override fun onAdShowFailed(reason: String) {
        runOnMainThread {
            deliverShowFailed(
                this,
                reason
            )
        }
    }

    override fun onAdShown() {
        runOnMainThread {
            deliverShown(
                this
            )
        }
    }

    /**
     * These helpers take the wrapper explicitly because its callback field is private to the
     * instance.
     */
    companion object {
        private fun deliverLoadFailed(
            callback: MainThreadAdCallback2,
            reason: String
        ) {
            callback.callback.onAdLoadFailed(reason)
        }

        private fun deliverClicked(callback: MainThreadAdCallback2) {
            callback.callback.onAdClicked()
        }

        private fun deliverLoaded(
            callback: MainThreadAdCallback2,
            ad: Ad2
        ) {
            callback.callback.onAdLoaded(ad)
        }

        private fun deliverShowFailed(
            callback: MainThreadAdCallback2,
            reason: String
        ) {
            callback.callback.onAdShowFailed(reason)
        }

        private fun deliverShown(callback: MainThreadAdCallback2) {
            callback.callback.onAdShown()
        }
    }
}
