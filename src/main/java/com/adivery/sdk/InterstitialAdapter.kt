/*
 * Adapts a network adapter's generic ad stream to interstitial ads. requestNetwork creates a
 * stream for the placement, relays each lifecycle event to the caller's listener, and supplies a
 * consumer that shows the stored ad. The consumer checks the impression cap, passes the ad to an
 * activity when it can, and then clears the stream's result. When an ad closes, the placement's
 * stream is asked to prepare the next one.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context

internal class InterstitialAdapter(adivery: Adivery2) :
  AdLoaderBase<InterstitialAdListener, Context>(adivery) {

  override fun requestNetwork(
    context: Context,
    placementId: String,
    adNetwork: AdRequest2.AdNetwork,
    networkAdapter: NetworkAdapter,
    serverResponse: AdRequest2.AdResponse,
    callback: InterstitialAdListener
  ) {
    if (context is Activity) {
      Logger.info("Context is activity")
    }
    networkAdapter.createStream(
      context = context,
      placementId = placementId,
      placementType = "INTERSTITIAL",
      network = adNetwork,
      response = serverResponse,
      callback = object : InterstitialAdListener() {
        override fun onAdClosed() {
          callback.onAdClosed()
          // This runs after the caller has been notified, so the next ad is prepared only once the
          // current one has closed. If the placement or its stream is missing, the step is
          // skipped.
          networkAdapter.findPlacement(placementId)?.stream?.prepareAndConsume()
        }

        override fun onAdClicked() {
          callback.onAdClicked()
        }

        override fun onAdLoadFailed(reason: String) {
          callback.onAdLoadFailed(reason)
        }

        override fun onAdLoaded(loadedAd: LoadedAd) {
          super.onAdLoaded(loadedAd)
          callback.onAdLoaded(loadedAd)
        }

        override fun onAdShowFailed(reason: String) {
          callback.onAdShowFailed(reason)
        }

        override fun onAdShown() {
          callback.onAdShown()
        }
      },
      unifiedCreator = {
        networkAdapter.createStaticInterstitial()
      },
      consumer = fun(showContext: Context, showCallback: () -> Unit): Boolean {
        val placement = networkAdapter.findPlacement(placementId)
        val stream = placement?.stream
        val adObject = stream?.data
        // When there is no impression capper, every show is allowed.
        val canShow = networkAdapter.adivery.impressionCapper?.canShow(placementId) ?: true
        if (!canShow) {
          callback.onAdShowFailed("Impression cap exceeded")
          return false
        }

        if (showContext is Activity && adObject is ActivityListener)
          adObject.onActivityAttached(showContext)
        else
          adObject?.show(showCallback)
        // The result is cleared after the ad is handed off, whether it went to an activity or to
        // show.
        networkAdapter.findPlacement(placementId)?.stream?.setResult(null)

        return true
      }
    )
  }

}
