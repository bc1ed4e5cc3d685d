package com.adivery.sdk

import android.content.Context
import org.json.JSONObject

/**
 * A network's loader for one ad format: [load] wraps the network-specific [loadAd].
 */
abstract class Deferred<T : AdNotifier> {
    internal abstract fun load(context: Context, params: JSONObject, callback: T, dbId: Long?): AdLoader2

    abstract fun loadAd(context: Context, params: JSONObject, callback: T, dbId: Long?)
}
