/*
 * Provides a FrameLayout that fills caller-assigned child views from a native ad, which is either
 * an AdiveryNativeAd or a NativeAdWrapper around an AdMob native ad. refresh is the binding entry
 * point: it stops any earlier visibility tracking, then binds through bindAdiveryAd or bindAdMobAd
 * according to the ad's runtime type. Each binder starts ViewTracker tracking that reports an
 * impression or render once the view is shown, and stops tracking when it finishes. Attaching may
 * rewire the call-to-action click and, with reloadOnAttach set and adLoaded false, call refresh.
 * Detaching stops tracking and clears a pending fetch on the loader's object stream.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.adivery.sdk.plugins.unity.BannerCallback
import com.google.android.gms.ads.nativead.NativeAdView

open class AdiveryNativeView protected constructor(context: Context) : FrameLayout(context) {
    var headlineView: TextView? = null

    var descriptionView: TextView? = null

    var advertiserView: TextView? = null

    var callToActionView: Button? = null

    var iconView: ImageView? = null

    var wrapperView: View? = null
    /**
     * Lateinit, so the window hooks check isInitialized before touching it.
     */
    internal lateinit var adLoader: NativeAdLoader
    @JvmField
    var nativeAd: Ad2? = null
    @JvmField
    var placementId: String? = null
    @JvmField
    var listener: BannerCallback? = null
    @JvmField
    var adLoaded = false
    /**
     * With adLoaded false, decides whether attaching to a window calls refresh.
     */
    @JvmField
    var reloadOnAttach = false
    @JvmField
    var layoutId = 0
    private fun setNativeAd(ad: Ad2?) {
        nativeAd = ad
        refresh()
    }

    fun bindAdMobAd() {
        // Throws ClassCastException for any other ad type; refresh calls this only after an
        // is-check.
        val ad = nativeAd as NativeAdWrapper
        // Requires the current layout to contain adivery_native_ad_view, since the setters below
        // are called on it directly.
        val adView = findViewById<NativeAdView>(R.id.adivery_native_ad_view)

        // Track visibility of this view; the listener is notified once it is shown.
        ViewTracker.instance.startTracking(this, 1000, 0.9f, object : ViewTracker.ViewTrackingListener {
            override fun onViewShown() {
                ad.render()
            }

            override fun onViewTrackingFinished() {
                ViewTracker.instance.stopTracking(this@AdiveryNativeView)
            }
        })

        // Registering the asset views with the AdMob NativeAdView lets it handle their clicks, so
        // unlike the Adivery path no click listeners are set here.
        adView.setHeadlineView(headlineView)
        adView.setCallToActionView(callToActionView)
        adView.setBodyView(descriptionView)
        adView.setAdvertiserView(advertiserView)
        adView.setIconView(iconView)

        headlineView?.text = ad.headline
        callToActionView?.text = ad.callToAction

        Log.i("NativeAd", ad.headline.toString())

        // A null body becomes an empty string, which setTextOrHide treats as a reason to hide the
        // view.
        setTextOrHide(descriptionView, ad.body ?: "")
        setTextOrHide(advertiserView, ad.advertiser ?: "")

        setImageOrHide(iconView, ad.icon)

        val image = findViewById<MediaViewWrapper>(R.id.adivery_image)

        // The media view is set only when the ad has media content, and only if a MediaViewWrapper
        // exists in the layout.
        if (ad.nativeAd.mediaContent != null) {
            adView.setMediaView(image?.createMediaView(ad.nativeAd.mediaContent))
        }

        // Called last, so all asset views above are registered before the ad is attached.
        adView.setNativeAd(ad.nativeAd)
    }

    fun setImageOrHide(imageView: ImageView?, drawable: Drawable?) {
        if (imageView == null) return
        // A null imageView is a no-op; a null drawable hides the view instead of clearing it.
        if (drawable == null) {
            imageView.visibility = GONE
        } else {
            imageView.visibility = VISIBLE
            imageView.setImageDrawable(drawable)
        }
    }

    fun setTextOrHide(textView: TextView?, text: String?) {
        if (textView == null) return
        // TextUtils.isEmpty treats null and "" alike, so both hide the view.
        if (TextUtils.isEmpty(text)) {
            textView.visibility = GONE
        } else {
            textView.visibility = VISIBLE
            textView.text = text
        }
    }

    fun bindAdiveryAd() {
        // Returns early when nativeAd is null.
        val ad = nativeAd as AdiveryNativeAd? ?: return

        // Track visibility of this view; the listener is notified once it is shown.
        ViewTracker.instance.startTracking(this, 1000, 0.9f, object : ViewTracker.ViewTrackingListener {
            override fun onViewShown() {
                ad.handleImpression()
            }

            override fun onViewTrackingFinished() {
                ViewTracker.instance.stopTracking(this@AdiveryNativeView)
            }
        })

        // The headline, call-to-action and wrapper views must all be set, since they are
        // dereferenced with !!; refresh checks only callToActionView.
        headlineView!!.text = ad.headline
        Logger.shared.debug("headline is not null")

        callToActionView!!.text = ad.callToAction
        Logger.shared.debug("cta is not null")

        // Both the button and the whole wrapper forward clicks to the ad.
        callToActionView!!.setOnClickListener { ad.handleClick() }
        wrapperView!!.setOnClickListener { ad.handleClick() }

        setTextOrHide(descriptionView, ad.description ?: "")
        Logger.shared.debug("setting description")

        setTextOrHide(advertiserView, ad.advertiser ?: "")
        Logger.shared.debug("setting advertiser")
        // When the ad has no icon, the icon view is left as it was rather than hidden.
        if (ad.icon != null) {
            setImageOrHide(iconView, ad.icon)
            Logger.shared.debug("setting icon")
        }

        val image = findViewById<MediaViewWrapper>(R.id.adivery_image)
        val images = ad.image
        if (images != null) {
            image?.setImage(images)
            Logger.shared.debug("setting image")
        }
    }

    fun refresh() {
        // Runs before the null check, so clearing nativeAd and calling refresh still stops an
        // earlier tracker.
        stopTracking()

        if (this.nativeAd == null || callToActionView == null) {
            return
        }

        // The two type checks are independent; an ad of neither type binds nothing.
        if (nativeAd is AdiveryNativeAd) {
            bindAdiveryAd()
        }

        if (nativeAd is NativeAdWrapper) {
            bindAdMobAd()
        }
    }

    fun onCleanup() {
    }

    fun stopTracking() {
        ViewTracker.instance.stopTracking(this)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Logger.shared.debug("on attach to window")

        // A null placement id returns here, which also skips the reload-on-attach step below.
        val pId = placementId ?: return

        if (this::adLoader.isInitialized && !adLoader.isBlockedByAnyNetwork(pId)) {
            val ctaView = callToActionView
            // Rewires the click only when the loader's stream is ready and the current ad is an
            // Adivery ad.
            if (adLoader.objectStream.isReady() && nativeAd is AdiveryNativeAd) {
                ctaView?.setOnClickListener { (nativeAd as AdiveryNativeAd).handleClick() }
            }
        }

        if (!adLoaded && reloadOnAttach) {
            Logger.shared.debug("loading new ad")
            // refresh rebinds whatever nativeAd currently holds.
            refresh()
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTracking()
        onCleanup()
        Logger.shared.debug("on detach to window")

        // Tracking is stopped and onCleanup runs before this check, so both happen even without a
        // placement id.
        val pId = placementId ?: return

        if (this::adLoader.isInitialized && !adLoader.isBlockedByAnyNetwork(pId)) {
            adLoader.objectStream.clearFetchPending()
        }
    }

    open fun setListener(listener: BannerCallback?) {
        this.listener = listener
    }

    open fun setNativeAdLayout(layout: Int) {
        // Only clears the children and records the id; the view fields keep their previous
        // references.
        this.removeAllViews()
        layoutId = layout
    }

    open fun setPlacementId(placementId: String?) {
        this.placementId = placementId
    }
}
