/*
 * Wraps one listener per network so that several networks can load the same ad while the outer
 * listener sees one result. Loads pass through by registration order, and failures pass through
 * only once every network has failed.
 */
package com.adivery.sdk

internal class CallbackRegistry {
    val callbacks = arrayListOf<NetworkCallback>()
    fun register(callback: FullscreenAdListener, key: String): FullscreenAdListener {
        val new = NetworkCallback(callback, key)
        callbacks.add(new)
        return new
    }

    inner class NetworkCallback(
        private val callback: FullscreenAdListener,
        val network: String
    ) : FullscreenAdListener() {
        var loaded = false
        var failed = false

        // True when this network was registered before thatNetwork.
        fun isRegisteredBefore(thatNetwork: String): Boolean {
            for (cb in callbacks) if (cb.network == network) return true else if (cb.network == thatNetwork) return false
            return false
        }

        /**
         * Example with A registered before B: if B loads first it is forwarded, and A loading
         * later is still forwarded because A precedes B. If A loads first, a later B is dropped.
         */
        override fun onAdLoaded(ad: Ad2) {
            Logger.shared.debug("on ad loaded: $network")
            val thatNetwork = callbacks.firstOrNull { it.loaded }?.network
            loaded = true
            when {
                thatNetwork == null -> callback.onAdLoaded(ad)
                isRegisteredBefore(thatNetwork) -> {
                    Logger.shared.debug("calling onAdLoaded")
                    callback.onAdLoaded(ad)
                }
            }
        }

        /**
         * Each network's failed flag stays set, so the outer failure fires when the last one
         * fails, carrying that network's reason.
         */
        override fun onAdLoadFailed(reason: String) {
            failed = true
            if (callbacks.all { it.failed }) callback.onAdLoadFailed(reason)
        }

        override fun onAdShowFailed(reason: String) {
            failed = true
            if (callbacks.all { it.failed }) callback.onAdShowFailed(reason)
        }

        override fun onAdClicked() {
            callback.onAdClicked()
        }

        override fun onAdShown() {
            callback.onAdShown()
        }

    }
}
