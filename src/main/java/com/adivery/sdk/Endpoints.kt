package com.adivery.sdk

/**
 * The back end's urls, all under one base url. The system property "adivery.endpoint" replaces
 * the default base url.
 */
object Endpoints {
    private const val DEFAULT_BASE_URL = "https://fetch.sdk-backend.example/api/v1/"

    private val baseUrl: String
        get() = System.getProperty("adivery.endpoint", DEFAULT_BASE_URL)!!.let {
            if (it.endsWith("/")) it else "$it/"
        }

    @JvmStatic
    fun getApiInstallationUrl() = baseUrl + "installation"

    @JvmStatic
    fun getAdRequestUrl() = baseUrl + "ad-request"

    @JvmStatic
    fun getRequestAnalyticsUrl() = baseUrl + "request-analytics"

    @JvmStatic
    fun getIpStatusUrl() = baseUrl + "ip-status"
}
