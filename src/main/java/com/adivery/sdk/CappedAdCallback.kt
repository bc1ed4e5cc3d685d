/*
 * Wraps an InterstitialAdListener so that each event reaches it on the main thread, and applies an
 * impression cap per placement through an ImpressionCapper. The wrapped listener never gets the
 * original LoadedAd; it gets a proxy that asks canShow before every show attempt. When the cap
 * denies a show, the proxy reports it through this wrapper's own onAdShowFailed, so it arrives as
 * an ordinary show failure. An impression is recorded when onAdShown arrives, which feeds later
 * canShow checks. The companion helpers take the wrapper as a parameter so they can reach its
 * private fields.
 */
package com.adivery.sdk

class CappedAdCallback(
    private val placementId: String,
    private val manager: ImpressionCapper,
    private val callback: InterstitialAdListener
) : InterstitialAdListener() {
    override fun onAdClicked() {
        runOnMainThread {
            deliverClicked(
                this
            )
        }
    }

    override fun onAdLoaded(loadedAd: LoadedAd) {
        super.onAdLoaded(loadedAd)

        runOnMainThread {
            deliverLoadedAd(
                this,
                loadedAd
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

    override fun onAdClosed() {
        runOnMainThread {
            deliverClosed(
                this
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
        // The impression is recorded at once on the calling thread, before the listener callback
        // is queued, so a show attempt made right after this already sees the new count.
        manager.recordImpression(placementId)
        runOnMainThread {
            deliverShown(
                this
            )
        }
    }

    companion object {
        // The wrapped ad is only shown while the placement's impression cap allows it.
        private fun deliverLoadedAd(
            cb: CappedAdCallback,
            loadedAd: LoadedAd
        ) {
            // The cap is checked at each show() call rather than at load time, so a loaded ad kept
            // until the cap is reached is refused then.
            cb.callback.onAdLoaded(object : LoadedAd() {
                override fun show(callback: (() -> Unit)?) {
                    if (cb.manager.canShow(cb.placementId)) {
                        loadedAd.show(
                            callback
                        )
                    } else {
                        // When capped, the given callback is not passed on or run, and only the
                        // failure reason reaches the wrapped listener.
                        cb.onAdShowFailed("Impression Cap exceeded.")
                    }
                }

            })
        }

        private fun deliverLoadFailed(
            cb: CappedAdCallback,
            reason: String
        ) {
            cb.callback.onAdLoadFailed(reason)
        }

        private fun deliverShowFailed(
            cb: CappedAdCallback,
            reason: String
        ) {
            cb.callback.onAdShowFailed(reason)
        }

        private fun deliverClicked(cb: CappedAdCallback) {
            cb.callback.onAdClicked()
        }

        private fun deliverClosed(cb: CappedAdCallback) {
            cb.callback.onAdClosed()
        }

        private fun deliverShown(cb: CappedAdCallback) {
            cb.callback.onAdShown()
        }
    }
}
