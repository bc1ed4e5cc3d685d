/*
 * Base class for interstitial loaders. load pairs a new AdLoader2 with a FullscreenLoadCallback
 * around the caller's listener and passes it to the subclass's loadAd.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class FullscreenAdLoader : Deferred<InterstitialAdListener>() {

    override fun load(
        context: Context,
        params: JSONObject,
        callback: InterstitialAdListener,
        dbId: Long?
    ) =
        AdLoader2 {
            loadAd(context, params, FullscreenLoadCallback(it, callback), dbId)
        }
}
