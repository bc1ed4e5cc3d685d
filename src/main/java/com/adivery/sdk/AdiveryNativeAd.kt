/*
 * Native ad content for a view to bind: four texts, an optional image and icon, an optional list
 * of related ads, and click and impression handlers that each subtype implements.
 */
package com.adivery.sdk

import android.graphics.drawable.Drawable

abstract class AdiveryNativeAd : Ad2() {
    abstract val headline: String
    abstract val description: String
    abstract val advertiser: String
    abstract val callToAction: String
    abstract val image: Drawable?
    abstract val icon: Drawable?
    var relatedAds: List<AdiveryNativeAd>? = null

    abstract fun handleClick()
    abstract fun handleImpression()
}
