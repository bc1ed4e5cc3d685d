/*
 * Sends GET requests to tracking URLs without using the response body. sendTracking delegates to
 * openTrackingUrl. That method applies cookies through CookieHelper, sends the request with a 5
 * second connect timeout, closes the body unread, calls CookieHelper.storeCookies and always
 * disconnects. I/O errors from the request reach the caller.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.locks.ReentrantLock

internal object TrackingManager {
    var failureCount = 0
    val taskQueue = LinkedBlockingQueue<Runnable>()
    val queueLock = ReentrantLock()
    val trackingClient = DelayedExecutor()

    /**
     * Opens the given tracking url
     * @param url tracking url to open
     */
    @Throws(IOException::class)
    fun sendTracking(url: String?) {
        openTrackingUrl(url)
    }

    @Throws(IOException::class)
    private fun openTrackingUrl(urlString: String?) {
        // Null or empty URLs return without any request.
        if (TextUtils.isEmpty(urlString)) return
        val url = URL(urlString)
        val urlConnection = url.openConnection() as HttpURLConnection
        try {
            urlConnection.connectTimeout = 5000
            CookieHelper.applyCookies(urlConnection)
            urlConnection.instanceFollowRedirects = true
            urlConnection.setRequestProperty("Connection", "close")
            urlConnection.requestMethod = "GET"
            val inputStream: InputStream?
            if (urlConnection.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = urlConnection.errorStream
            } else {
                inputStream = urlConnection.inputStream
            }
            if (inputStream != null) {
                IoUtils.closeQuietly(inputStream)
            }
            CookieHelper.storeCookies(urlConnection)
        } finally {
            // A failure to close here is only logged, so disconnect still runs and the finally
            // block adds no new exception.
            try {
                urlConnection.inputStream.close()
            } catch (e: Exception) {
                Logger.shared.warnWithThrowable("Failed to close tracking url connection.", e)
            }
            urlConnection.disconnect()
        }
    }
}
