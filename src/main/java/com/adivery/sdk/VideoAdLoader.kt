/*
 * Base class for rewarded video loaders. load pairs a new AdLoader2 with a VideoLoadCallback
 * around the caller's listener and passes it to loadAd.
 */
package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

abstract class VideoAdLoader : Deferred<RewardedCallbackBase>() {
    var rewarded = false

    override fun load(
        context: Context,
        params: JSONObject,
        callback: RewardedCallbackBase,
        dbId: Long?
    ) =
        AdLoader2 {
            loadAd(context, params, VideoLoadCallback(it, callback), dbId)
        }
}
