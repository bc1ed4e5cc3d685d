package com.adivery.sdk

import android.app.Application
import android.content.Context
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject

abstract class NetworkAdapter(
    val networkName: String,
    private val className: String
) {
    lateinit var adivery: Adivery2
    private val placements = mutableListOf<PlacementEntry<LoadedAd>>()
    lateinit var params: JSONObject
        private set
    var fallbackTime: Int? = null
    lateinit var application: Application
        private set
    var gdprRequired = false
        private set

    abstract fun fetchAd(
        context: Context,
        adivery: Adivery2,
        placement: String,
        adType: String,
        response: AdRequest2.AdResponse?,
        count: Int
    ): CompletableFuture<AdRequest2.AdResponse?>

    /**
     * By default this throws. Adapters that support banners override it.
     */
    open fun createBanner(bannerSize: BannerSize, onAdLoadedOrFailed: () -> Unit): BannerAdProvider {
        throw AdArgumentException("$networkName adapter does not support banner")
    }

    open fun createStaticInterstitial(): FullscreenAdLoader? {
        throw AdArgumentException("$networkName adapter does not support static interstitial")
    }

    open fun createNative(onAdLoadedOrFailed: () -> Unit): NativeAdLoader2 {
        throw AdArgumentException("$networkName adapter does not support native")
    }

    open fun createRewardedInterstitial(): VideoAdLoader? {
        throw AdArgumentException("$networkName adapter does not support rewarded interstitial")
    }

    @Throws(JSONException::class)
    abstract fun getNetworkPlacement(placement: String, network: AdRequest2.AdNetwork): String

    fun initialize(adivery: Adivery2, params: JSONObject, gdprRequired: Boolean) {
        this.adivery = adivery
        this.params = params
        application = adivery.application
        this.gdprRequired = gdprRequired

        // Called after all fields are set, so onInitialized can read params, application and
        // gdprRequired.
        onInitialized()
    }

    /**
     * Returns null when no placement matches the id.
     */
    fun isReady(placementId: String): Boolean? {
        return findPlacement(placementId)?.stream?.isReady()
    }

    /**
     * Return if it is ok to show an ad for this placement [placementId].
     */
    open fun canShowAd(placementId: String) = true


    /**
     * Hook called with [placementId] after an ad failed to load.
     */
    open fun onPlacementLoadFailed(placementId: String) {
        // by default does nothing
    }

    /**
     * Unregister [placementId] from the network adapter.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun removePlacement(placementId: String) {
        // Matches only by placement id, unlike findPlacement, which tries the network placement
        // first.
        val placement = placements.firstOrNull { it.placementId == placementId }
        placement?.apply {
            // Pending fetch state is cleared before the entry is dropped.
            stream.clearFetchPending()
            placements.remove(placement)
        }
    }

    @Throws(JSONException::class)
    fun <T : AdNotifier> createStream(
        context: Context,
        placementId: String,
        placementType: String,
        network: AdRequest2.AdNetwork,
        response: AdRequest2.AdResponse,
        callback: T,
        unifiedCreator: (AdRequest2.AdResponse?) -> Deferred<T>?,
        consumer: (Context, () -> Unit) -> Boolean,
        count: Int = 1,
        retryOnFailure: Boolean = true
    ) {
        val responseCache: AdRequest2.AdResponse? = response

        // A second call for an already registered id returns here and keeps the existing stream.
        // The lookup also matches a stored network placement equal to this id.
        if (findPlacement(placementId) != null) return

        val stream = FetchTask(
            retryOnFailure, this@NetworkAdapter, placementId, callback, context,
            placementType, responseCache, count, network, unifiedCreator, consumer
        )

        // If getNetworkPlacement throws JSONException, the stream is never registered or started,
        // and this network's entry is skipped.
        val networkPlacement = try { getNetworkPlacement(placementId, network) } catch (e: JSONException) {
            Logger.shared.debugWithError("$networkName entry skipped", e)
            return
        }
        placements.add(
            PlacementEntry(placementId, networkPlacement, network, stream)
        )

        // Runs only after the entry is in placements, so findPlacement can already find this stream.
        stream.runCleanup()
    }

    abstract fun setLoggingEnabled(enabled: Boolean)

    /**
     * Return if it is ok to fetch ads [placementId].
     */
    open fun isFetchAllowed(placementId: String) = true

    /**
     * Initialization logic goes here.
     * This method is called at the end of [initialize].
     */
    abstract fun onInitialized()

    /**
     * Check if the networks sdk is available
     */
    open fun isSdkAvailable(): Boolean {
        // The network SDK counts as present when its class can be loaded by name.
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    companion object {}

    open fun readyFuture(): CompletableFuture<Boolean> {
        return CompletableFuture<Boolean>().completeAsync { true }
    }

    /**
     * Finds a placement by its network placement first, then by its placement id.
     */
    internal fun findPlacement(placementId: String): PlacementEntry<LoadedAd>? =
        placements.find { storedPlacement -> storedPlacement.networkPlacement == placementId }
            ?: placements.find { it.placementId == placementId }

    private class FetchTask<T : AdNotifier>(retryOnFailure: Boolean,
                               private val adapter: NetworkAdapter,
                               private val placementId: String,
                               private val callback: T,
                               private val context: Context,
                               private val placementType: String,
                               private var responseCache: AdRequest2.AdResponse?,
                               private val count: Int,
                               private val network: AdRequest2.AdNetwork,
                               private val unifiedCreator: (AdRequest2.AdResponse?) -> Deferred<T>?,
                               private val consumer: (Context, () -> Unit) -> Boolean) :
        BaseAdLoader2<LoadedAd, Context>(retryOnFailure =  retryOnFailure) {

        override fun handleError(message: String) {
            callback.onAdShowFailed(message)
        }

        override fun show(context: Context, action: () -> Unit) {
            consumer(context, action)
        }

        override fun prepare() = Unit

        override fun isReady(): Boolean {
            Logger.shared.info("isConsumable: $data")
            // False until this network's ad has loaded.
            return data?.isReady ?: false
        }

        override fun createCleanupTask() = CompletableFuture.runAsync {
        }

        private val loadListener: (LoadedAd) -> Unit = { loadedAd ->
            Logger.shared.info("OnAdLoaded: ${loadedAd.networkName}")
            if (loadedAd.networkName == null || adapter.networkName == loadedAd.networkName) {
                data = loadedAd
            }
        }

        override fun createFetchTask(): CompletableFuture<Void> {
            // When the adapter blocks fetching, a retry is scheduled and the returned future is
            // never completed here.
            if (adapter.isFetchAllowed(placementId).not()) {
                Logger.shared.info("backoff policy blocked ad.")
                retryFetch()
                return CompletableFuture()
            }

            Logger.shared.debug("${adapter.networkName} fetching new ad")

            // The listener is added again on every fetch attempt.
            callback.addOnAdLoadListener(loadListener)

            return adapter.fetchAd(context, adapter.adivery, placementId, placementType, responseCache, count).thenAcceptAsync {
                // Only the first fetch reuses the response passed to createStream. Later fetches
                // pass null to fetchAd.
                responseCache = null

                // Prefers the matching network in the new response, and falls back to the network
                // this stream was created with.
                val entry = it?.networks?.find { n -> n?.networkId == network.networkId }
                adapter.fallbackTime = entry?.fallbackTime ?: network.fallbackTime

                val unified = unifiedCreator(it)
                val loader = unified?.load(context, entry?.json ?: network.json, callback, it?.dbId)
                // Loader results are delivered on the main thread; fill and no_fill are those of
                // the response this ad came from.
                runOnMainThread {
                    onFillResult(loader, entry ?: network, callback, adapter, this)
                }
            }
        }

        private companion object {
            private fun onFillResult(loader: AdLoader2?, network: AdRequest2.AdNetwork, callback: AdNotifier, adapter: NetworkAdapter, fetchTask: FetchTask<*>) {
                loader?.start(object : AdLoader2.LoaderCallbacks{
                    override fun onLoaded() {
                        network.events.enqueueEvents("fill")
                    }

                    // On no fill this retries the fetch before calling the adapter's close hook.
                    override fun onFailed(reason: String) {
                        network.events.enqueueEvents("no_fill")
                        callback.onAdLoadFailed(adapter.networkName + " load failed: $reason")
                        fetchTask.retryFetch()
                        adapter.onPlacementLoadFailed(fetchTask.placementId)

                    }
                })

            }

        }

    }
}
