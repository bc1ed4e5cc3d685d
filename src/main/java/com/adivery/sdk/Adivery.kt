package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * Static facade over the one [Adivery2]. Its members after [getInstance] are the ones the Unity
 * plug-in calls.
 */
object Adivery {
    private val instance = Adivery2()

    @JvmStatic
    fun getInstance(): Adivery2 {
        return instance
    }

    internal fun requestBannerAd(
        context: Context,
        placementId: String,
        bannerSize: BannerSize,
        callback: AdListenerAdapter,
        retryOnError: Boolean
    ) {
        instance.loadBanner(context, placementId, bannerSize, callback, retryOnError)
    }

    /**
     * Configures the SDK.
     */
    @JvmStatic
    fun configure(application: Application?, appId: String) {
        instance.init(application, appId)
    }

    /**
     * Shows the GDPR dialog when needed.
     */
    @JvmStatic
    fun setUpGDPRDialog(activity: Activity) {
        instance.handleActivity(activity)
    }

    /**
     * Preloads an interstitial placement.
     */
    @JvmStatic
    fun prepareInterstitialAd(context: Context, placementId: String) {
        instance.prefetchAd(context, placementId)
    }

    /**
     * Preloads a rewarded placement.
     */
    @JvmStatic
    fun prepareRewardedAd(context: Context, placementId: String) {
        instance.prefetchRewardedAd(context, placementId)
    }

    @JvmStatic
    fun isLoaded(placementId: String): Boolean {
        return instance.isAdReady(placementId)
    }

    @JvmStatic
    fun setLoggingEnabled(loggingEnabled: Boolean) {
        instance.setDebugEnabled(loggingEnabled)
    }

    @JvmStatic
    fun setUserId(userId: String?) {
        instance.userId = userId
    }

    /**
     * Shows a placement.
     */
    @JvmStatic
    fun showAd(placementId: String) {
        instance.showAd(placementId)
    }
}
