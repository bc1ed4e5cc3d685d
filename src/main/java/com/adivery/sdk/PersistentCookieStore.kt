package com.adivery.sdk

import android.content.Context
import java.net.HttpCookie
import java.net.URI

/**
 * Cookies kept in SharedPreferences (serialized by CookieSerializer), so they survive restarts.
 * Each cookie is stored under its origin host, domain, path and name, with its expiry time beside it.
 * Expired cookies are dropped instead of returned.
 */
internal class PersistentCookieStore(context: Context) {
    private val prefs = context.getSharedPreferences("adivery_cookies", Context.MODE_PRIVATE)
    private val cookies = HashMap<String, HttpCookie>()

    init {
        for ((key, value) in prefs.all) {
            if (key.startsWith(EXPIRY_PREFIX) || value !is String) continue
            val cookie = CookieSerializer.deserialize(value) ?: continue
            // maxAge counts from the cookie object's creation, so the time left is set again.
            val expiry = prefs.getLong(EXPIRY_PREFIX + key, -1L)
            if (expiry != -1L) cookie.maxAge = maxOf(0L, (expiry - System.currentTimeMillis()) / 1000)
            cookies[key] = cookie
        }
    }

    @Synchronized
    fun add(uri: URI, cookie: HttpCookie) {
        val key = "${uri.host}|${cookie.domain}|${cookie.path}|${cookie.name}"
        if (cookie.hasExpired()) {
            cookies.remove(key)
            prefs.edit().remove(key).remove(EXPIRY_PREFIX + key).apply()
            return
        }
        val expiry = if (cookie.maxAge < 0) -1L else System.currentTimeMillis() + cookie.maxAge * 1000
        cookies[key] = cookie
        prefs.edit().putString(key, CookieSerializer.serialize(cookie)).putLong(EXPIRY_PREFIX + key, expiry).apply()
    }

    @Synchronized
    fun get(uri: URI): List<HttpCookie> {
        val host = uri.host ?: return emptyList()
        val path = if (uri.path.isNullOrEmpty()) "/" else uri.path
        val result = ArrayList<HttpCookie>()
        val iterator = cookies.entries.iterator()
        while (iterator.hasNext()) {
            val (key, cookie) = iterator.next()
            if (cookie.hasExpired()) {
                iterator.remove()
                prefs.edit().remove(key).remove(EXPIRY_PREFIX + key).apply()
                continue
            }
            val domainMatches = if (cookie.domain == null) key.startsWith("$host|") else HttpCookie.domainMatches(cookie.domain, host)
            if (domainMatches && path.startsWith(cookie.path ?: "/") && (!cookie.secure || uri.scheme == "https")) {
                result.add(cookie)
            }
        }
        return result
    }

    companion object {
        private const val EXPIRY_PREFIX = "expiry|"
    }
}
