/*
 * Posts an empty JSON body to the IP-status endpoint and wraps the response body in IpStatus. Its
 * verified and gdpr flags default to false when a key is absent or not a boolean. A JSONException
 * is rethrown as SdkWrappedException; other exceptions propagate unchanged.
 */
package com.adivery.sdk

import org.json.JSONException
import org.json.JSONObject

internal class IpStatusFetcher {

    fun fetchStatus(): IpStatus {
        try {
            val request = HttpPostTask(
                Endpoints.getIpStatusUrl(),
                buildRequestBody()
            )
            val response = request.get()
            return IpStatus(response.body)
        } catch (e: JSONException) {
            throw SdkWrappedException("Internal error", e)
        }
    }

    fun buildRequestBody(): JSONObject {
        return JSONObject()
    }

    class IpStatus(val data: JSONObject) {

        val verified = data.optBoolean("verified", false)

        val gdpr = data.optBoolean("gdpr", false)
    }

}
