/*
 * Merges callbacks from several ad networks into one listener, treating registration order in
 * chain as priority. wrap appends one ChainedAdCallback per network key. A ready view is passed on
 * unless a higher-priority network has already shown one. Clicks always pass. A failure is passed
 * on only once every entry has failed.
 */
package com.adivery.sdk

import android.view.View

internal class NetworkChainTracker {
    val chain = ArrayList<ChainedAdCallback>()

    /**
     * Entries are compared only by their key string, so two wraps with the same key cannot be told
     * apart by precedes.
     */
    fun wrap(callback: AdListenerAdapter, key: String) : AdListenerAdapter  {
        val wrapped = ChainedAdCallback(callback, key)
        chain.add(wrapped)
        return wrapped
    }

    inner class ChainedAdCallback(
        private val callback: AdListenerAdapter,
        private val network: String
    ) : AdListenerAdapter() {

        var shown = false
        var failed = false

        /**
         * shownNetwork is read before this entry is marked shown, so it names an earlier shown
         * network.
         */
        override fun onAdViewReady(adView: View) {
            val shownNetwork = chain.firstOrNull { it.shown }?.network

            shown = true

            if (shownNetwork == null) {
                callback.onAdViewReady(adView)
                return
            }

            // Example: chain [A, B, C]. C is ready first and is forwarded. A is ready next;
            // shownNetwork is C and A precedes it, so A is forwarded. B is ready last;
            // shownNetwork is now A, so B is dropped.
            if (precedes(shownNetwork))
                callback.onAdViewReady(adView)
        }

        // true if this network comes before the given one in the chain
        private fun precedes(shownNetwork: String): Boolean {
            for (entry in chain) {
                if (entry.network == network) return true
                if (entry.network == shownNetwork) return false
            }
            return false
        }

        override fun onAdClicked() {
            callback.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
            failed = true
            // allFailed ends true only when every entry, including this one, has failed. Load and
            // show failures share the same flag, so a mix of the two counts, and the reason passed
            // on is the latest one.
            var allFailed = true
            for (entry in chain) {
                if (!allFailed || !entry.failed) allFailed = false
            }
            if (allFailed) callback.onAdLoadFailed(reason)
        }

        override fun onAdShowFailed(reason: String) {
            failed = true
            var allFailed = true
            for (entry in chain) {
                if (!allFailed || !entry.failed) allFailed = false
            }
            if (allFailed) callback.onAdShowFailed(reason)
        }

    }

}
