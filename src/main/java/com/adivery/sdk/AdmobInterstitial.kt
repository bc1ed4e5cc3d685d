/*
 * Loads a Google Mobile Ads interstitial for one ad unit and turns its callbacks into
 * InterstitialAdListener calls. load() sends a default request. On success it attaches the shared
 * full-screen callback and gives the caller an AdmobShowable. show() works only when the stored
 * context is an Activity; otherwise it reports a show failure through the same listener.
 */
package com.adivery.sdk

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdmobInterstitial(val context: Context, private val adUnit: String, val callback: InterstitialAdListener) {
    /**
     * Shared by every ad loaded through this object, so all of their events reach the same
     * listener.
     */
    private val fullScreenCallback = object : FullScreenContentCallback() {
        override fun onAdClicked() {
            callback.onAdClicked()
        }

        // Dismissal is the close event.
        override fun onAdDismissedFullScreenContent() {
            callback.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            callback.onAdShowFailed(adError.message)
        }

        // The impression, not onAdShowedFullScreenContent, is what gets reported as shown.
        override fun onAdImpression() {
            callback.onAdShown()
        }

        override fun onAdShowedFullScreenContent() {}

    }

    fun load() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, adUnit, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The callback is attached before the ad is handed out, so events from a later
                    // show are reported.
                    interstitialAd.fullScreenContentCallback = fullScreenCallback
                    callback.onAdLoaded(AdmobShowable(this@AdmobInterstitial, interstitialAd))
                }

                override fun onAdFailedToLoad(err: LoadAdError) {
                    callback.onAdLoadFailed(err.message)
                }
            })
    }

    class AdmobShowable(private val interstitial: AdmobInterstitial, private val interstitialAd: InterstitialAd): LoadedAd() {


        /**
         * Always true, because an instance is only created after a successful load.
         */
        override val isReady: Boolean get() = true

        override val networkName: String get() = "ADMOB"

        override fun show(callback: (() -> Unit)?) {
            // InterstitialAd.show needs an Activity. Any other context gets a show failure and
            // nothing is displayed. The callback parameter is not used.
            if(interstitial.context is Activity) {
                interstitialAd.show(interstitial.context)
            }else {
                interstitial.callback.onAdShowFailed("Provided context must be instance on Activity")
            }
        }
    }
}
