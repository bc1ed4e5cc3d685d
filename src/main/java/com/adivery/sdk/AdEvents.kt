/*
 * Turns a callback JSON into tracking calls: enqueueEvents reads the URL array stored under a key
 * and passes each entry to a fresh EventTracker, and a missing key does nothing.
 */
package com.adivery.sdk

import org.json.JSONObject

internal class AdEvents(callbacksJson: JSONObject?) {

    private val json: JSONObject = callbacksJson ?: JSONObject()
    private val eventTracker: EventTracker = EventTracker()

    fun enqueueEvents(key: String) {
        json.optJSONArray(key)?.let { array ->
            (0 until array.length())
                    .map { array.optString(it) }
                    .forEach { url -> eventTracker.track(url) }
        }
    }

    override fun toString(): String {
        return json.toString()
    }
}
