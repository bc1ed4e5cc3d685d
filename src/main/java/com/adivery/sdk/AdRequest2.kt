/*
 * Builds the ad request JSON for one placement, posts it and parses the server's reply into
 * networks with their configuration and events. requestAd blocks on HttpPostTask until the reply
 * arrives and turns a JSONException into SdkException.
 */
package com.adivery.sdk

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

class AdRequest2(
    context: Context,
    private val placementType: String,
    private val placementId: String,
    private val userId: String?,
    private val count: Int,
    private val errorCount: Int
) {
    /**
     * Read once at construction, so a later rotation does not change the value that is sent.
     */
    private val orientation = this.resolveOrientation(context)
    private var responseCode: Int = 0

    fun requestAd(): AdResponse {
        try {
            val url = Endpoints.getAdRequestUrl()
            val request = this.buildRequestJson()
            val res = HttpPostTask(url, request).get()

            this.responseCode = res.statusCode
            return AdResponse(res.body, this.responseCode)
        } catch (e: JSONException) {
            throw SdkException("Internal error", e)
        }
    }

    fun resolveOrientation(context: Context): String {
        val orientation = context.resources.configuration.orientation

        return if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            "LANDSCAPE"
        else
            "PORTRAIT"
    }

    @Throws(JSONException::class)
    fun buildRequestJson(): JSONObject {
        val json = JSONObject()

        json.put("placement_id", this.placementId)
        json.put("placement_type", this.placementType)
        json.put("screen_orientation", this.orientation)
        json.put("count", this.count)
        json.put("error_count", this.errorCount)

        // isEmpty is true for both null and an empty string, so user_id is sent only for a
        // non-empty id.
        if (!TextUtils.isEmpty(userId)) {
            json.put(
                "user_id", this@AdRequest2.userId
            )
        }

        return json
    }

    class AdResponse @Throws(JSONException::class) constructor(
        data: JSONObject,
        val statusCode: Int
    ) {
        val networks: Array<AdNetwork>
        internal val events: AdEvents
        var dbId: Long? = null

        /**
         * The "networks" array is required, so a reply without it throws JSONException; a missing
         * events object is passed to AdEvents as null.
         */
        init {
            val networkAr = data.getJSONArray("networks")

            this.networks = Array(networkAr.length()) {
                AdNetwork(networkAr.getJSONObject(it))
            }

            this.events = AdEvents(data.optJSONObject("events"))
        }
    }

    /**
     * Initializers and init blocks run in declaration order: id and events are read before they
     * are removed, so json keeps only the remaining per-network config. fallback_time defaults to
     * 10 when absent.
     */
    class AdNetwork @Throws(JSONException::class) constructor(network: JSONObject) {
        val networkId: String = network.getString("id")

        init {
            network.remove("id")
        }

        internal val events: AdEvents = AdEvents(network.optJSONObject("events"))

        init {
            network.remove("events")
        }

        val fallbackTime: Int = network.optInt("fallback_time", 10)
        val json: JSONObject = network
    }
}
