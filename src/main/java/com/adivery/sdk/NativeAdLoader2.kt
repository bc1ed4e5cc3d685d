/*
 * Base class for native loaders. load pairs a new AdLoader2 with a NativeLoadCallback around the
 * caller's listener and passes it to loadAd.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class NativeAdLoader2 : Deferred<FullscreenAdListener>() {

    override fun load(
        context: Context,
        params: JSONObject,
        callback: FullscreenAdListener,
        dbId: Long?
    ) =
        AdLoader2 {
            loadAd(context, params, NativeLoadCallback(it, callback), dbId)
        }
}
