/*
 * Attaches stored cookies to outgoing HTTP connections and saves Set-Cookie values from responses
 * into a PersistentCookieStore. init must run before either call, because both dereference the
 * store with !!, which throws while it is null.
 */
package com.adivery.sdk

import android.content.Context
import android.text.TextUtils
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URISyntaxException

internal object CookieHelper {

    private var cookieStore: PersistentCookieStore? = null

    fun init(context: Context) {
        cookieStore = PersistentCookieStore(context)
    }

    fun applyCookies(connection: HttpURLConnection) {
        try {
            // Cookies for the connection's URI are joined with ";" into a single Cookie header.
            connection.setRequestProperty(
                "Cookie", TextUtils.join(";", cookieStore!!.get(connection.url.toURI()))
            )
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

    fun storeCookies(connection: HttpURLConnection) {
        try {
            // read the response cookies
            val uri = connection.url.toURI()

            val responseHeaders = connection.headerFields
            for ((key, values) in responseHeaders) {
                // HttpURLConnection reports the status line under a null key, hence the null
                // check; header names are compared ignoring case.
                if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                    for (value in values) {
                        // One header value may yield several cookies, and each is stored against
                        // the request URI.
                        val httpCookies = HttpCookie.parse(value)
                        for (httpCookie in httpCookies) {
                            cookieStore!!.add(uri, httpCookie)
                        }
                    }
                }
            }

        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

}
