/*
 * Wraps each banner load in an AdLoader2 whose callback goes through BannerLoadCallback, so events
 * reach the caller only while that loader is still loading.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class BannerAdProvider : Deferred<AdListenerAdapter>() {
    override fun load(
        context: Context,
        params: JSONObject,
        callback: AdListenerAdapter,
        dbId: Long?
    ): AdLoader2 {
        return AdLoader2 { adLoader: AdLoader2 ->
            loadAd(context, params,
                BannerLoadCallback(adLoader, callback)
            , dbId
            )
        }
    }
}
