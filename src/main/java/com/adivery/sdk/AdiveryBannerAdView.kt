/*
 * A FrameLayout that requests a banner ad and shows the ad view it gets back inside itself,
 * reporting events to an optional BannerCallback. The constructor sets the default BANNER size. A
 * placement id must be set before loadAd, which hands the shared callback adapter to the banner
 * request. The adapter swaps in the returned view, reports the load, routes clicks through
 * callOnClick and forwards load and show failures as errors.
 */
package com.adivery.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.adivery.sdk.plugins.unity.BannerCallback

open class AdiveryBannerAdView(context: Context) : FrameLayout(context) {

    /**
     * Optional; while null, the error, loaded and click reports are dropped, because each one uses
     * a safe call.
     */
    private var listener: BannerCallback? = null
    private var placementId: String? = null
    open var retryOnError = true
    private var loading = false
    private var displaying = false
    private var bannerSize: BannerSize? = null

    /**
     * This one adapter instance is passed to every request made by loadAd.
     */
    var callback: AdListenerAdapter = object : AdListenerAdapter() {
        override fun onAdViewReady(adView: View) {
            loading = true
            displaying = false

            // The swap is posted to the view's message queue, so the listener hears onAdLoaded
            // before the new view is attached.
            setAdView(adView)
            notifyLoaded()
        }

        override fun onAdClicked() {
            callOnClick()
        }

        override fun onAdLoadFailed(error: String) {
            notifyError(error)
            displaying = false
        }

        override fun onAdShowFailed(error: String) {
            notifyError(error)
            displaying = false
        }
    }

    /**
     * Maps the integer layout value to a size; for example, 2 gives MEDIUM_RECTANGLE. Any value
     * outside 0–3 throws SdkException.
     */
    fun bannerSizeFromType(type: Int): BannerSize {
        return when (type) {
            0 -> BannerSize.BANNER
            1 -> BannerSize.LARGE_BANNER
            2 -> BannerSize.MEDIUM_RECTANGLE
            3 -> BannerSize.SMART_BANNER
            else -> throw SdkException("banner type is invalid")
        }
    }

    init {
        // The only constructor passes no AttributeSet, so this takes the null branch: the size
        // becomes BANNER and placementId stays null.
        applyAttributes(null)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        if (attrs == null) {
            useDefaultBannerSize()
            return
        }

        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AdiveryBannerAdView,
            0, 0
        )
        val adStyledAttributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.Ad,
            0, 0
        )

        try {
            // If banner_size is missing, it defaults to 0, which is BANNER.
            bannerSize = bannerSizeFromType(
                styledAttributes.getInteger(
                    R.styleable.AdiveryBannerAdView_banner_size,
                    0
                )
            )
            placementId = adStyledAttributes.getString(R.styleable.Ad_placement_id)
        } finally {
            // The arrays are recycled in finally so both are released even when bannerSizeFromType
            // throws.
            styledAttributes.recycle()
            adStyledAttributes.recycle()
        }
    }

    private fun showAdView(view: View) {
        // Clearing first leaves only the newest ad view in the layout.
        removeAllViews()
        addView(view)
    }

    private fun setAdView(view: View) {
        post {
            showAdView(view)
        }
    }

    fun notifyError(error: String?) = listener?.onError(error)

    fun notifyLoaded() = listener?.onAdLoaded()

    open fun loadAd() {
        // Returns without telling the listener anything when no placement id has been set.
        if (placementId == null)
            return

        if (bannerSize == null)
            return

        Adivery.requestBannerAd(context, placementId!!, bannerSize!!, callback, retryOnError)
    }

    fun useDefaultBannerSize() {
        bannerSize = BannerSize.BANNER
    }

    /**
     * The adapter's onAdClicked lands here and is passed on to the listener.
     */
    override fun callOnClick(): Boolean {
        listener?.onAdClicked()
        return false
    }

    open fun setBannerAdListener(listener: BannerCallback) {
        this.listener = listener
    }

    open fun setBannerSize(bannerSize: BannerSize) {
        this.bannerSize = bannerSize
    }

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }
}
