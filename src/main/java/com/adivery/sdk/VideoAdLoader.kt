package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * Subclasses implement load; events pass through a VideoLoadCallback.
 */
abstract class VideoAdLoader : Deferred<RewardedCallbackBase>() {
    var enabled = false

    override fun load(
        context: Context,
        params: JSONObject,
        callback: RewardedCallbackBase,
        timeout: Long?
    ) =
        AdLoader2 {
            loadAd(context, params, VideoLoadCallback(it, callback), timeout)
        }
}
