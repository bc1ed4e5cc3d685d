/*
 * Sends a JSON body as an HTTP POST and turns the reply into an HttpResponse or an SDK exception.
 * As a Supplier, get can be run by an executor such as CompletableFuture.supplyAsync; it applies
 * stored cookies before sending and stores received cookies after reading the status code. Only
 * status 200 returns normally; 400 and other codes throw, I/O and JSON parse failures are mapped
 * to exceptions with their own status codes, and both streams are closed on every path.
 */
package com.adivery.sdk

import com.adivery.sdk.IoUtils.closeQuietly
import com.adivery.sdk.IoUtils.readStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.function.Supplier
import org.json.JSONException
import org.json.JSONObject

internal class HttpPostTask(private val url: String, requestBody: JSONObject) : Supplier<HttpResponse?> {
    /**
     * Serialized once at construction, so later changes to requestBody do not alter what is sent.
     */
    private val body = requestBody.toString()
    @Throws(SdkException::class)
    override fun get(): HttpResponse {
        var out: OutputStream? = null
        var inputStream: InputStream? = null
        try {
            Logger.shared.debug(String.format("Request url: %s", url))
            val con = URL(url).openConnection() as HttpURLConnection
            con.doOutput = true
            con.useCaches = false
            // Connect and read each give up after 5000 ms, which surfaces as an IOException below.
            con.connectTimeout = 5000
            con.readTimeout = 5000
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            con.setRequestProperty("Accept", "application/json")
            CookieHelper.applyCookies(con)
            out = con.outputStream
            out.write(body.toByteArray(Charset.forName("UTF-8")))
            Logger.shared.debug(String.format("Request body: %s", body))
            val sc = con.responseCode
            Logger.shared.debug(String.format("Response status code: %s", sc))
            CookieHelper.storeCookies(con)
            // For codes from 400 upward HttpURLConnection throws on inputStream and puts the body
            // on errorStream, so this choice lets an error reply still be parsed.
            inputStream = if (sc < HttpURLConnection.HTTP_BAD_REQUEST) con.inputStream else con.errorStream
            val response = readStream(inputStream)
            Logger.shared.debug(String.format("Response body: %s", response))
            // A null body becomes "", which JSONObject rejects with JSONException, as does any
            // non-JSON body; both end in the HTTP_UNSUPPORTED_TYPE exception below.
            val json = JSONObject(response ?: "")
            val mappedResponse = HttpResponse(sc, json, con.headerFields)
            var errorMessage = ""
            if (sc != HttpURLConnection.HTTP_OK) {
                // Joins the server's "errors" entries into one message
                val error = StringBuilder()
                // For example errors ["bad id", "expired"] gives "bad id, expired"; an absent or
                // empty array gives "Unspecified reason".
                val errors = json.optJSONArray("errors")
                if (errors != null) {
                    val len = errors.length()
                    for (i in 0 until len) {
                        val message = errors.optString(i)
                        if (message != null) {
                            if (error.isNotEmpty()) {
                                error.append(", ")
                            }
                            error.append(message)
                        }
                    }
                }
                errorMessage = if (error.isNotEmpty()) error.toString() else "Unspecified reason"
            }
            when {
                sc == HttpURLConnection.HTTP_BAD_REQUEST ->
                    throw SdkWrappedException(errorMessage, null, sc)
                // Any other non-200 code, such as 201 or 500, throws a generic "Internal error"
                // carrying the status, and the server's message is not included.
                sc != HttpURLConnection.HTTP_OK ->
                    throw SdkException("Internal error", null, sc)
                else ->
                    return mappedResponse
            }
        } catch (e: IOException) {
            // Every IOException, including timeouts and refused connections, is reported with
            // status 408.
            throw SdkException("Network error", e, HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        } catch (e: JSONException) {
            throw SdkWrappedException("Internal error", e, HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
        } finally {
            // Either stream may still be null if the failure came before it was opened.
            closeQuietly(inputStream)
            closeQuietly(out)
        }
    }

    companion object
}
