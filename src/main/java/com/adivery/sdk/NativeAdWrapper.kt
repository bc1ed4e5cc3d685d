/*
 * Wraps a Google Mobile Ads native ad, copying its text fields and icon at construction for
 * subclasses to draw in render.
 */
package com.adivery.sdk

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.nativead.NativeAd

internal abstract class NativeAdWrapper(val nativeAd: NativeAd) : Ad2() {
    val headline: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val icon: Drawable?

    var image: Drawable? = null
        private set

    abstract fun render()

    init {
        headline = this.nativeAd.headline
        body = this.nativeAd.body
        advertiser = this.nativeAd.advertiser
        callToAction = this.nativeAd.callToAction
        // icon stays null for an ad without an icon drawable.
        icon = this.nativeAd.icon?.drawable

        // Only the first image is kept; with no images, image stays null.
        nativeAd.images.takeIf { it.size > 0 }?.let {
            this.image = it[0].drawable
        }
    }
}
