/*
 * Loads a banner from one ad network. The caller's listener is wrapped by a NetworkChainTracker
 * keyed by network id, and a stream is opened for the placement. Once the stream is ready, a
 * banner of the configured size is created before the completion callback runs.
 */
package com.adivery.sdk

import android.content.Context
import android.view.View
import org.json.JSONException

internal class BannerAdLoader(
    adivery: Adivery2,
    val bannerSize: BannerSize,
    private val preferCache: Boolean
) : BaseAdLoader<AdListenerAdapter, View>(adivery) {

    private val requestTracker = NetworkChainTracker()

    @Throws(JSONException::class)
    override fun loadAd(
        context: Context,
        placementId: String,
        adNetwork: AdRequest2.AdNetwork,
        networkAdapter: NetworkAdapter,
        serverResponse: AdRequest2.AdResponse,
        callback: AdListenerAdapter,
        onAdLoadOrFailed: () -> Unit
    ) {
        val adListener = requestTracker.wrap(callback, adNetwork.networkId)
        // Clears any earlier state for this placement on the adapter before the new stream is
        // created.
        networkAdapter.removePlacement(placementId)
        // The second lambda always answers false, and preferCache is passed through as
        // retryOnFailure.
        networkAdapter.createStream(
            context, placementId, "BANNER", adNetwork, serverResponse, adListener,
            {
                networkAdapter.createBanner(
                    bannerSize
                ) {
                    onAdLoadOrFailed.invoke()
                }
            }, { _, _ -> false }, retryOnFailure = preferCache
        )
    }

}
