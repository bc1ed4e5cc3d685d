/*
 * Holds an HTTP reply's status code, JSON body and response headers.
 */
package com.adivery.sdk

import org.json.JSONObject

class HttpResponse(
    val statusCode: Int,
    val body: JSONObject,
    private val responseHeader: Map<String, List<String>>
)
