/*
 * Converts an HttpCookie to a JSON string and back, using the same fixed keys in both directions,
 * so whatever serialize writes, deserialize can read. Both methods log a JSONException and return
 * null instead of throwing.
 */
package com.adivery.sdk

import java.net.HttpCookie
import org.json.JSONException
import org.json.JSONObject

object CookieSerializer {
    fun serialize(cookie: HttpCookie): String? {
        try {
            val cookieJson = JSONObject()
            // JSONObject.put with a null value removes the key instead of storing null, so unset
            // attributes such as a null comment or domain are simply missing from the output.
            cookieJson.put("name", cookie.name)
            cookieJson.put("value", cookie.value)
            cookieJson.put("comment", cookie.comment)
            cookieJson.put("comment_url", cookie.commentURL)
            cookieJson.put("domain", cookie.domain)
            cookieJson.put("max_age", cookie.maxAge)
            cookieJson.put("path", cookie.path)
            cookieJson.put("portlist", cookie.portlist)
            cookieJson.put("version", cookie.version)
            cookieJson.put("secure", cookie.secure)
            cookieJson.put("discard", cookie.discard)
            return cookieJson.toString()
        } catch (e: JSONException) {
            Logger.shared.debugWithError("Cookie serialization error", e)
            return null
        }
    }

    fun deserialize(jsonString: String?): HttpCookie? {
        try {
            val cookieJson = JSONObject(jsonString)
            val name = cookieJson.getString("name")
            val value = cookieJson.getString("value")

            // name and value are required: getString throws if either key is missing, and that
            // ends in the null return below.
            val cookie = HttpCookie(name, value)

            // Each optional attribute is set only when its key exists, so a key dropped during
            // serialization leaves the HttpCookie default in place.
            if (cookieJson.has("comment")) {
                cookie.comment = cookieJson.getString("comment")
            }

            if (cookieJson.has("comment_url")) {
                cookie.commentURL = cookieJson.getString("comment_url")
            }

            if (cookieJson.has("domain")) {
                cookie.domain = cookieJson.getString("domain")
            }

            if (cookieJson.has("max_age")) {
                // max_age is written as a long and read back with getLong, so a value such as -1
                // survives the round trip unchanged.
                cookie.maxAge = cookieJson.getLong("max_age")
            }

            if (cookieJson.has("path")) {
                cookie.path = cookieJson.getString("path")
            }

            if (cookieJson.has("portlist")) {
                cookie.portlist = cookieJson.getString("portlist")
            }

            if (cookieJson.has("version")) {
                cookie.version = cookieJson.getInt("version")
            }

            if (cookieJson.has("secure")) {
                cookie.secure = cookieJson.getBoolean("secure")
            }

            if (cookieJson.has("discard")) {
                cookie.discard = cookieJson.getBoolean("discard")
            }

            return cookie

        } catch (e: JSONException) {
            Logger.shared.debugWithError("Cookie deserialization error", e)
            return null
        }
    }

}
