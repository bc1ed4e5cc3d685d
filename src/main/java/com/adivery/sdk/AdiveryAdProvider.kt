/*
 * Fetches ad responses, turns their parsed AdObjects into banner, fullscreen and native ads, and
 * keeps a per-placement show and fetch policy. fetchAd either passes a given response through or
 * requests a new one. Around that request it writes a tracker row and then updates it with status
 * and elapsed time. The loader factories each wait for AdObject.loadAd through
 * adivery.mediaPreloader, then give the callback a view or a LoadedAd and mark the same tracker
 * row as shown. A "policy" block, from the init params or from a fetched response, replaces
 * placementPolicies, which canShowAd, isFetchAllowed and onPlacementLoadFailed all read.
 */
package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import com.adivery.sdk.networks.adivery.AdActivity
import com.adivery.sdk.networks.adivery.AdSandbox
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

class AdiveryAdProvider : NetworkAdapter("ADIVERY", "com.adivery.sdk.Adivery") {
    /**
     * Replaced as a whole by loadPlacements. Lookups take the first entry with a matching
     * placementId, so a later duplicate is never consulted. While the list is empty, every
     * placement may show and fetch.
     */
    internal val placementPolicies = ArrayList<ExpiringPlacement>()
    /**
     * Set in onInitialized from the required "vast_url" param; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vastUrl: String

    /**
     * Native ad built from one AdObject. Its text fields are fixed at construction, while images
     * are read from the cache on every access.
     */
    private class NativeAdImpl(
        override val headline: String,
        override val description: String,
        override val advertiser: String,
        override val callToAction: String,
        private val provider: AdiveryAdProvider,
        private val iconPath: String,
        private val imagePath: String,
        private val adObject: AdObject<FullscreenAdListener>,
        private val dbId: Long?,
        private val context: Context
    ) : AdiveryNativeAd() {

        /**
         * Reloads the drawable on each read and returns null when the cached asset is missing or
         * unreadable.
         */
        override val image: Drawable?
            get() = provider.loadDrawable(imagePath)

        override val icon: Drawable?
            get() = provider.loadDrawable(iconPath)

        /**
         * Queues the click event before launching the ad's launcher, and only then notifies the
         * callback.
         */
        override fun handleClick() {
            adObject.events.enqueueEvents("click")
            adObject.launcher.launch(context)
            adObject.callback.onAdClicked()
        }

        /**
         * Queues the impression, notifies the callback, then marks the tracker row as shown with
         * the current time. Without a dbId only a warning is logged.
         */
        override fun handleImpression() {
            adObject.events.enqueueEvents("impression")
            adObject.callback.onAdShown()
            dbId?.let {
                provider.adivery.tracker?.updateResponse(it, null, null, null, null, null, true, System.currentTimeMillis().toString())
            } ?: Logger.shared.warn("DB ID should not be null!")
        }
    }


    override fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placementId: String,
        placementType: String,
        response: AdRequest2.AdResponse?,
        count: Int
    ): CompletableFuture<AdRequest2.AdResponse?> =
        response?.let {
            // A response the caller already holds is returned unchanged. No request is made and no
            // tracker row is written.
            CompletableFuture.supplyAsync { response }
        } ?: run {
            val currentTimeMillis = System.currentTimeMillis()
            // The row is inserted before the request starts, so the elapsed time recorded later
            // covers the whole request. dbId stays null when there is no tracker.
            val dbId: Long? = adivery.tracker
                ?.insertResponse(
                    currentTimeMillis.toString(),
                    Endpoints.getAdRequestUrl(),
                    placementId,
                    placementType,
                    null,
                    null,
                    null,
                    null
                )
            AdRequestManager.requestAd(context, adivery, placementId, placementType, count)
                .thenApply {

                    // Takes the first network entry whose networkId equals this adapter's
                    // networkName, "ADIVERY", and reads that entry's "policy" object if there is
                    // one.
                    val policyJsonObject =
                        it?.networks?.firstOrNull { it?.networkId == networkName }?.json?.optJSONObject(
                            "policy"
                        )
                    // A policy in the response replaces every placement policy loaded at init. An
                    // exception thrown while parsing it fails the returned future.
                    policyJsonObject?.let { loadPlacements(it) }
                    // Attaching the row id to the response lets the loaders update this same row
                    // later.
                    it?.dbId = dbId
                    // Stores the status code and the elapsed milliseconds. For example, a request
                    // started at 1000 and finished at 1250 stores "250". A null response gives the
                    // status text "null".
                    dbId?.let { id ->
                        adivery.tracker?.updateResponse(
                            id,
                            null,
                            null,
                            null,
                            it?.statusCode.toString(),
                            (System.currentTimeMillis() - currentTimeMillis).toString(),
                            null,
                            null
                        )
                    }
                    it
                }.exceptionally { e: Throwable ->
                    if (e.cause is SdkException) {
                        // Only a failure whose cause is an SdkException writes its code and
                        // elapsed time to the row. Other failures leave the row as inserted.
                        dbId?.let { id ->
                            adivery.tracker?.updateResponse(
                                id,
                                null,
                                null,
                                null,
                                (e.cause as SdkException).code.toString(),
                                (System.currentTimeMillis() - currentTimeMillis).toString(),
                                null,
                                null
                            )
                        }
                    }
                    // Rethrowing keeps the returned future failed, so callers still receive the
                    // error after the row is updated.
                    throw e
                }
        }


    private fun createNativeAd(
        context: Context,
        adObject: AdObject<FullscreenAdListener>,
        dbId: Long?
    ): AdiveryNativeAd {
        // headline and call_to_action are required, and getString throws JSONException without
        // them, which parseAds catches. description, advertiser, icon and image fall back to empty
        // strings.
        val params = adObject.config
        return NativeAdImpl(
            headline = params.getString("headline"),
            callToAction = params.getString("call_to_action"),
            description = params.optString("description"),
            advertiser = params.optString("advertiser"),
            provider = this,
            iconPath = adObject.media.optString("icon"),
            imagePath = adObject.media.optString("image"),
            adObject = adObject,
            dbId = dbId,
            context = context
        )
    }


    private fun createBannerAd(bannerSize: BannerSize): BannerAdProvider {
        return object : BannerAdProvider() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: AdListenerAdapter,
                dbId: Long?
            ) {
                // The preloader must already be set; the !! throws when it is null.
                AdObject.loadAd(
                    params,
                    callback,
                    adivery.mediaPreloader!!
                ) { adObject ->
                    runOnMainThread {
                        // Runs on the main thread because it creates and attaches Views.
                        val contentView = FrameLayout(context)

                        // Flooring converts fractional pixels to whole pixels: 50 dp at density
                        // 2.625 is 131.25 px, which becomes 131.
                        val bannerWidth =
                            floor(resolveBannerWidth(bannerSize.width, context).toDouble()).toInt()
                        val bannerHeight =
                            floor(resolveBannerHeight(bannerSize.height, context).toDouble()).toInt()

                        // The sandbox gets the application context, while the container view uses
                        // the context passed in.
                        val applicationContext = context.applicationContext

                        val params = FrameLayout.LayoutParams(bannerWidth, bannerHeight)

                        contentView.addView(
                            AdSandbox(
                                applicationContext,
                                adObject!!
                            ), params
                        )

                        // The view reaches the callback before the tracker row is marked as shown.
                        callback.onAdViewReady(contentView)
                        dbId?.let { id ->
                            adivery.tracker?.updateResponse(
                                id,
                                null,
                                null,
                                null,
                                null,
                                null,
                                true,
                                System.currentTimeMillis().toString()
                            )
                        } ?: Logger.shared.warn("DB ID should not be null!")
                    }
                }
            }
        }
    }

    override fun createBanner(
        bannerSize: BannerSize,
        onAdLoadedOrFailed: () -> Unit
    ): BannerAdProvider {
        return createBannerAd(bannerSize)
    }

    override fun createStaticInterstitial(): FullscreenAdLoader {
        return object : FullscreenAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: InterstitialAdListener,
                dbId: Long?
            ) {
                // On load, hands over a LoadedAd whose show launches AdActivity for this AdObject.
                AdObject.loadAd(
                    params,
                    callback,
                    adivery.mediaPreloader!!
                ) { adObject ->
                    callback.onAdLoaded(object : LoadedAd() {
                        // There is no guard here, so every call launches another activity and
                        // rewrites the row's shown time.
                        override fun show(onComplete: (() -> Unit)?) {
                            AdActivity.launch(context, adObject)
                            dbId?.let { id ->
                                adivery.tracker?.updateResponse(
                                    id,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    System.currentTimeMillis().toString()
                                )
                            } ?: Logger.shared.warn("DB ID should not be null!")
                        }
                    })
                }
            }
        }
    }

    override fun createRewardedInterstitial(): VideoAdLoader {
        return object : VideoAdLoader() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: RewardedCallbackBase,
                dbId: Long?
            ) {
                // Follows the same load-then-launch flow as the static interstitial, with a
                // rewarded callback.
                AdObject.loadAd(params, callback, adivery.mediaPreloader!!) { adObject ->
                    Logger.shared.debug("calling on ad loaded")
                    callback.onAdLoaded(object : LoadedAd() {
                        override fun show(onComplete: (() -> Unit)?) {
                            AdActivity.launch(context, adObject)
                            dbId?.let { id ->
                                adivery.tracker?.updateResponse(
                                    id,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    true,
                                    System.currentTimeMillis().toString()
                                )
                            } ?: Logger.shared.warn("DB ID should not be null!")
                        }
                    })
                }
            }
        }
    }


    override fun createNative(onAdLoadedOrFailed: () -> Unit): NativeAdLoader2 {
        return object : NativeAdLoader2() {
            override fun loadAd(
                context: Context,
                params: JSONObject,
                callback: FullscreenAdListener,
                dbId: Long?
            ) {
                // parseAds runs only when loadAd yields a non-null AdObject.
                AdObject.loadAd(params, callback, adivery.mediaPreloader!!) { adObject ->
                    adObject?.run { parseAds(context, adObject, dbId) }
                }
            }
        }
    }

    /**
     * Placement ids are used unchanged on this network.
     */
    override fun getNetworkPlacement(placementId: String, network: AdRequest2.AdNetwork): String {
        return placementId
    }

    // -1 stretches the banner to the screen width
    private fun resolveBannerWidth(width: Int, context: Context): Float {
        // Any value other than -1 is treated as dp and converted. For -1 the screen width is
        // already in pixels, so it is used as is.
        return if (width != -1) {
            dpToPx(width.toFloat(), context)
        } else getScreenWidth(context).toFloat()
    }

    private fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    private fun getAdaptiveBannerHeight(context: Context): Float {
        val height = getBannerHeightTier(context)
        return dpToPx(height.toFloat(), context)
    }

    // -2 picks a height that fits the screen
    private fun resolveBannerHeight(height: Int, context: Context): Float {
        // Any value other than -2 is treated as dp and converted; -2 takes the adaptive tier
        // height instead.
        return if (height != -2) dpToPx(
            height.toFloat(),
            context
        ) else getAdaptiveBannerHeight(context)
    }

    private fun getBannerHeightTier(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // Screen height in dp is truncated to an int. For example, 1920 px at density 3.0 is 640
        // dp, which is at most 720 and gives 50. 2400 px at density 2.0 is 1200 dp, which gives
        // 90.
        return if ((displayMetrics.heightPixels / displayMetrics.density).toInt() <= 720) 50 else 90
    }

    /**
     * Placements with no policy entry may always show; listed ones only when active.
     */
    override fun canShowAd(placementId: String): Boolean {
        val placement = placementPolicies.firstOrNull { it.placementId == placementId }
        if (placement != null) {
            return placement.active
        }
        return true
    }

    /**
     * Only placements listed in the policy enter backoff; failures for unlisted ids change
     * nothing.
     */
    override fun onPlacementLoadFailed(placementId: String) {
        val placement = placementPolicies.firstOrNull { it.placementId == placementId }
        if (placement != null) {
            placement.startBackoff()
        }
    }

    /**
     * A listed placement may fetch only while it is active and not in its backoff.
     */
    override fun isFetchAllowed(placementId: String): Boolean {
        val placement = placementPolicies.firstOrNull { it.placementId == placementId }
        if (placement != null) {
            return placement.active && !placement.isInBackoff
        }
        return true

    }

    /**
     * Returns null when the path is not cached or decoding fails. use closes the stream in both
     * cases.
     */
    private fun loadDrawable(path: String): Drawable? {
        return try {
            VideoCache.openCachedStream(path)?.use {
                Drawable.createFromStream(it, null)
            }
        } catch (e: Exception) {
            Logger.shared.wtf(String.format("Failed to load image asset from path %s", path), e)
            return null
        }
    }

    override fun setLoggingEnabled(enabled: Boolean) {
        Logger.shared.enabled = enabled
    }

    /**
     * Impression caps are applied first, then vast_url is read, then any policy is loaded. A
     * missing vast_url throws JSONException, so the policy is not loaded.
     */
    override fun onInitialized() {
        Logger.shared.debug("adivery initialize called")
        val impressionCapRulesJSON = params.optJSONArray("impression_caps")
        if (impressionCapRulesJSON != null) {
            // Throws if impressionCapper is null while impression caps are present.
            adivery.impressionCapper!!.updateRules(impressionCapRulesJSON)
        } else {
            Logger.shared.info("No ImpressionCap found.")
        }

        vastUrl = params.getString("vast_url")

        val policy = params.optJSONObject("policy")
        if (policy != null) {
            loadPlacements(policy)
        }

    }

    /**
     * Each child AdObject becomes a related native ad that shares the parent's dbId. A
     * JSONException from the parent or from any child fails the whole load with "Internal error.".
     */
    private fun parseAds(context: Context, adObject: AdObject<FullscreenAdListener>, dbId: Long?) {
        try {
            val ad = createNativeAd(context, adObject, dbId).apply { relatedAds = adObject.children?.map { createNativeAd(context, it, dbId) } }
            adObject.callback.onAdLoaded(ad)
        } catch (e: JSONException) {
            Logger.shared.wtf("Failed to parse ad object", e)
            adObject.callback.onAdLoadFailed("Internal error.")
        }
    }

    private fun loadPlacements(json: JSONObject) {
        // Cleared before parsing, so the new policy replaces the old one rather than merging with
        // it.
        placementPolicies.clear()
        val array = json.getJSONArray("placements")

        // Every entry must be a JSON object with placement_id, backoff and active. Any entry that
        // is not an object throws here, before a single placement is added.
        val placementJson = (0 until array.length()).map { array.getJSONObject(it) }
        for (jsonObject in placementJson) {
            placementPolicies.add(
                ExpiringPlacement(
                    jsonObject.getString("placement_id"), jsonObject.getInt("backoff"),
                    jsonObject.getBoolean("active")
                )
            )
        }
    }
}
