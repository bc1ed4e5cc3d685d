/*
 * Loads a placement's ads from several ad networks and shows the first one that is ready.
 * loadAdInOrder builds an AdLoadJob and stores it in objectStream. The job's cleanup task requests
 * the placement's ad response and stores it in placementConfig. Its fetch task reads
 * placementConfig, starts loadAd on every known network adapter in response order and hands the
 * adapter list to the job as its data. consume and show then walk that list in order, and isReady
 * reports whether any adapter's stream for the placement is ready. callback, placementConfig and
 * objectStream are shared state that each new load overwrites.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException

internal abstract class BaseAdLoader<T : AdNotifier, S>(val owner: Adivery2) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by reportSuccess from the ad response and read by fetchAndLoad; while it is null,
     * fetchAndLoad reports that no ad is available.
     */
    var placementConfig: AdRequest2.AdResponse? = null
    /**
     * Set by loadAdInOrder and passed to every loadAd call in fetchAndLoad; reading it before the
     * first load throws UninitializedPropertyAccessException.
     */
    lateinit var callback: T
    /**
     * Holds the job of the latest loadAdInOrder call; each call replaces it.
     */
    lateinit var objectStream: BaseAdLoader2<ArrayList<NetworkAdapter>, Context>
    private val loadedAds: ArrayList<NetworkAdapter> = ArrayList()

    @Throws(JSONException::class)
    abstract fun loadAd(
        context: Context,
        placementId: String,
        networkConfig: AdRequest2.AdNetwork,
        networkAdapter: NetworkAdapter,
        response: AdRequest2.AdResponse,
        callback: T,
        onLoaded: () -> Unit
    )

    /**
     * @param placementId placement id to check
     * @return true when at least one network adapter reports false for the placement
     */
    fun isBlockedByAnyNetwork(placementId: String): Boolean {
        // Checks the adapters of the Adivery singleton rather than owner, so one refusing adapter
        // blocks the placement for every network.
        return Adivery.getInstance().networks.any { !it.canShowAd(placementId) }
    }

    /**
     * Load ad from the networks of the placement's ad response
     * @param context             context to load ad in
     * @param placementId         placement id needs to load
     * @param placementType       type of the placement
     * @param callback            interface to handle loaded ad
     * @param count               number of ads to request
     * @param retryOnPartialFault passed on to the load job
     */
    fun loadAdInOrder(context: Context, placementId: String, placementType: String, callback: T, count: Int = 1, retryOnPartialFault: Boolean = true) {
        // A blocked placement returns without calling any callback method, so the caller gets
        // neither a load nor a failure.
        if (isBlockedByAnyNetwork(placementId)) return
        this.callback = callback
        objectStream = AdLoadJob(retryOnPartialFault, placementId, placementType, context, count, callback)
        objectStream.runCleanup()
    }

    private fun fetchAndLoad(loader: BaseAdLoader<T, S>, listener: AdNotifier, task: AdLoadJob, context: Context, placementId: String) {
        val adNetworks: ArrayList<NetworkAdapter> = ArrayList()
        val networks = loader.placementConfig?.networks
        if (networks == null || networks.isEmpty()) {
            listener.onAdLoadFailed("No ad available at the moment")
            return
        }
        // Shared by all networks in the loop: once any network's onLoaded has run, every later
        // ADMOB wait ends at once.
        val loading = AtomicBoolean(false)
        for (network in networks) {
            if (network != null) {
                val networkAdapter = loader.owner.findNetwork(network.networkId)
                // Networks whose id owner.findNetwork does not know are skipped and left out of
                // the result list.
                if (networkAdapter != null) {
                    adNetworks.add(networkAdapter)
                    loader.loadAd(context, placementId,
                            network,
                            networkAdapter,
                            loader.placementConfig!!,
                            loader.callback) {
                        loading.set(true)
                    }
                }
                // For ADMOB, this blocks the task thread for up to fallbackTime seconds, checking
                // every 100 ms. With a fallback time of 3 it waits at most 3000 ms. With no adapter
                // or no fallback time the timeout is 0, so there is no wait.
                if (network.networkId == "ADMOB") {
                    val timeout = (networkAdapter?.fallbackTime ?: 0) * 1000
                    val endTime = System.currentTimeMillis() + timeout
                    while (System.currentTimeMillis() < endTime && !loading.get()) {
                        Thread.sleep(100)
                    }
                }
            }
        }
        // The list keeps the response's network order, which consume and show use as their
        // priority.
        task.setResult(adNetworks)
    }

    private fun reportSuccess(requestId: Long?, loader: BaseAdLoader<T, S>, startMillis: Long, result: AdRequest2.AdResponse?) {
        // A null requestId, which means there is no tracker, skips the update. res_time is the
        // elapsed millis: a request started at 1000 and finished at 1350 gives "350". A null
        // result gives res_status "null".
        requestId?.let {
            loader.owner.tracker?.updateResponse(
                    it,
                    res_status = (result?.statusCode).toString(),
                    res_time = (System.currentTimeMillis() - startMillis).toString())
        }

        // dbId holds the tracker id, not the start millis.
        result?.dbId = requestId
        loader.placementConfig = result
    }

    /**
     * exceptionally passes the failure wrapped in a CompletionException, so the original
     * SdkException is e.cause; other failures are not tracked. Rethrowing keeps the returned
     * future failed, and the Void? return type exists only to fit exceptionally's signature.
     */
    private fun reportFailure(requestId: Long?, loader: BaseAdLoader<T, S>, startMillis: Long, e: Throwable): Void? {
        if (e.cause is SdkException && requestId != null) {
            loader.owner.tracker?.updateResponse(
                    requestId,
                    res_status = (e.cause as SdkException).code.toString(),
                    res_time = (System.currentTimeMillis() - startMillis).toString())
        }
        throw e
    }

    private fun showWithAdapter( adNetwork: NetworkAdapter,
                                 placementId: String,   context: Context, task: AdLoadJob) {
        // Shows with an empty callback, then calls prepareAndConsume on the job once show returns.
        val stream = adNetwork.findPlacement(placementId)?.stream
        stream?.show(context) {}
        task.prepareAndConsume()
    }

    internal inner class AdLoadJob(retryOnPartialFault: Boolean,
                                   private val placementId: String,
                                   private val placementType: String,
                                   private val context: Context,
                                   private val count: Int,
                                   private val callback: T)
        : BaseAdLoader2<ArrayList<NetworkAdapter>, Context>(retryOnPartialFault) {

        /**
         * Resets data to an empty list, so show and isReady find no adapters until data is
         * replaced.
         */
        override fun prepare() {
            data = ArrayList()
        }

        /**
         * Only the first adapter in data with a ready stream is shown; if none is ready, nothing
         * is shown and no callback fires.
         */
        override fun show(context: Context, onShown: () -> Unit) {
            val adNetworks = data ?: return
            for (index in 0 until adNetworks.size) {
                val shownNetwork = data!![index]
                if (shownNetwork.findPlacement(placementId)?.stream?.isReady() == true) {
                    shownNetwork.findPlacement(placementId)?.stream?.show(context) {
                        // first throws NoSuchElementException when no later adapter with another
                        // network name is ready, and that lands in the catch. Example: with data
                        // [A ADMOB, B ADMOB, C other] and A shown, only C can be the fallback.
                        try {
                            // fall back to the next ready network of another kind that comes after the shown one
                            data?.filter { l -> shownNetwork.networkName != l.networkName }?.filter { l -> data!!.indexOf(l) > data!!.indexOf(shownNetwork) }?.map { adNetwork -> adNetwork.findPlacement(placementId)?.stream }?.first { s -> s?.isReady() == true }?.show(context)
                        } catch (e: Exception) {
                            callback.onAdShowFailed("No Network found to show ad")
                        }
                    }
                    return
                }
            }
        }

        override fun consume(callback: () -> Unit) {
            Logger.shared.debug("Async Consume for adivery adrace called. ${data}")
            data?.forEach{
                // get blocks until each adapter's ready future completes, so consume blocks its
                // caller while adapters are still loading.
                val preConsume = it.readyFuture().get()
                var admobDelay = it.networkName == "ADMOB" && preConsume
                if(admobDelay){
                    // Same wait as in fetchAndLoad: up to fallbackTime seconds until the placement
                    // is ready.
                    val timeout = (it.fallbackTime ?: 0) * 1000
                    val endTime = System.currentTimeMillis() + timeout
                    while (System.currentTimeMillis() < endTime && it.isReady(placementId) != true) {
                        Thread.sleep(100)
                    }
                }
              var ad =   it.findPlacement(placementId)?.stream
                // Adapters whose future gave false are skipped even if their stream is ready. The
                // show is posted to the main looper and consume returns, so at most one adapter is
                // shown per call.
                if(ad?.isReady() == true && preConsume){
                    Handler(Looper.getMainLooper()).post {
                    showWithAdapter(it, placementId, context, this)}
                    return
                }
            }
        }

        override fun handleError(message: String) {
            callback.onAdLoadFailed(message)
        }

        override fun createFetchTask(): CompletableFuture<Void> {
            // supplyAsync without an executor runs fetchAndLoad on the common ForkJoinPool; the
            // null result only fits CompletableFuture<Void>.
            return CompletableFuture.supplyAsync {
                fetchAndLoad(this@BaseAdLoader, callback, this@AdLoadJob, context, placementId)
                null
            }
        }

        override fun createCleanupTask(): CompletableFuture<Void> {
            // One timestamp serves both as the tracker's request key and as the start time that
            // reportSuccess and reportFailure subtract to get res_time.
            val requestId = System.currentTimeMillis()

            /***
             * TRACKING
             */
            val dbId = owner.tracker?.insertResponse(requestId.toString() , url = Endpoints.getAdRequestUrl(),
                    placementId, placementType)

            // dbId is null when owner has no tracker, and then neither report updates tracking.
            return AdRequestManager.requestAd(context, owner, placementId, placementType, count)
                    .thenAccept { result -> reportSuccess(dbId, this@BaseAdLoader, requestId, result) }
                    .exceptionally { e -> reportFailure(dbId, this@BaseAdLoader , requestId, e) }
        }

        override fun isReady(): Boolean {
            val adNetworks = data ?: return false
            // False while data is null or while no adapter has a ready stream for the placement.
            return adNetworks.firstOrNull { it.findPlacement(placementId)?.stream?.isReady() == true } != null
        }

    }
}
