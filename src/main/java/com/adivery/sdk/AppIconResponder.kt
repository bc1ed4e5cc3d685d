/*
 * Answers resource requests by URL. A request URI is cut down to scheme, host and path, then
 * served from the icon stream last registered with setIconStream when the URL matches it.
 * Otherwise it is served from VideoCache, with a MIME type guessed from the file extension. When
 * the cache has nothing for the URL, the result is null.
 */
package com.adivery.sdk

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse

import java.io.IOException
import java.io.InputStream
import java.net.URLConnection

class AppIconResponder {
    internal fun interceptRequest(request: Uri): WebResourceResponse?{
        val url = request.scheme + "://" + request.host + request.path
        return buildResponse(url)


    }
    internal var url : String? = null
    private var stream: InputStream? = null

    private fun getMimeType(url: String): String?{
        var type: String? = null
        // When no extension is found, type stays null and the response carries no MIME type.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if(extension!=null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return  type
    }

    internal fun setIconStream(url: String?, stream : InputStream?) {
        // A null stream is ignored, so the previously registered url and stream stay in place.
        if(stream==null) return
        this.url = url
        this.stream = stream
    }

    internal fun buildResponse(url: String) : WebResourceResponse?{
        if(url == this.url)
            try {
                // For the registered URL, the type is sniffed from the stream's first bytes; an
                // IOException falls through to the cache lookup below.
                val mimeType = URLConnection.guessContentTypeFromStream(this.stream)
                return WebResourceResponse(mimeType,"UTF-8", this.stream)
            } catch (e: IOException) {
                Logger.shared.debug("cannot find mime type of app icon.")
            }

        val mimeType = getMimeType(url)
        val stream = VideoCache.openCachedStream(url) ?: return null
        return WebResourceResponse(mimeType,"UTF-8", stream)
    }
}
