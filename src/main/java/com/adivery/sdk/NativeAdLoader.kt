/*
 * Loads native ads for a placement by handing the request to a network adapter as a stream. The
 * caller's listener is first registered under the network's id, and the wrapped callback goes to
 * the adapter instead of the original. removePlacement runs for the placement before createStream.
 * The stream gets the configured page size and preload flag, and the completion hook runs inside
 * createNative's callback.
 */
package com.adivery.sdk

import android.content.Context

internal class NativeAdLoader(
    adivery: Adivery2,
    private val pageSize: Int,
    private val preload: Boolean
) : BaseAdLoader<FullscreenAdListener, Ad2>(adivery) {
    private val callbackWrapper = CallbackRegistry()

    override fun loadAd(
        context: Context,
        placementId: String,
        adNetwork: AdRequest2.AdNetwork,
        networkAdapter: NetworkAdapter,
        serverResponse: AdRequest2.AdResponse,
        callback: FullscreenAdListener,
        onAdLoadOrFailed: () -> Unit
    ) {
        // The listener is registered before any adapter call, so the adapter only ever sees the
        // wrapped callback.
        val wrappedCallback = callbackWrapper.register(callback, adNetwork.networkId)
        networkAdapter.apply {

            removePlacement(placementId)
            createStream(
                context,
                placementId,
                "NATIVE",
                adNetwork,
                serverResponse,
                wrappedCallback,
                {
                    createNative {
                        onAdLoadOrFailed.invoke()
                    }
                },
                { _, _ -> false },
                pageSize,
                preload
            )
        }
    }
}
