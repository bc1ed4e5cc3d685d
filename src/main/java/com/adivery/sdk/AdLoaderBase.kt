/*
 * Loads an ad for a placement across several ad network adapters and shows the first one that is
 * ready. loadAdInOrder builds a RaceStream and starts it. The stream's cleanup task fetches the ad
 * server response into response. Its fetch task then matches each listed network to an adapter and
 * asks the subclass, through requestNetwork, to load from it. showAd and isAvailable consult the
 * stream, and load and show failures reach the caller through the AdNotifier callback.
 */
package com.adivery.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CompletableFuture
import org.json.JSONException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class AdLoaderBase<T : AdNotifier, S>(
    val adivery: Adivery2
) {
    private val fetchedObjects = ArrayList<NetworkAdapter>()
    /**
     * There is one worker thread, so consume calls, which block on futures and sleeps, run one
     * after another and off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var objectStream: BaseAdLoader2<ArrayList<NetworkAdapter>, Context>
    lateinit var callback: T
    /**
     * Holds the latest ad server response; handleResponse writes it and collectNetworks reads it.
     */
    var response: AdRequest2.AdResponse? = null

    fun loadAdInOrder(
        context: Context,
        placementId: String,
        placementType: String,
        callback: T,
        fetchCount: Int = 1,
        retryErrors: Boolean = true
    ) {
        // When isBlockedByAnyNetwork is true this returns before anything is set, so the earlier
        // callback and stream stay in place.
        if (isBlockedByAnyNetwork(placementId))
            return

        this.callback = callback

        // Each call replaces any earlier stream, so isAvailable and showAd only see the latest
        // load.
        this.objectStream = RaceStream(
            retryErrors,
            this,
            placementId,
            placementType,
            context,
            fetchCount,
            callback
        )

        this.objectStream.runCleanup()
    }

    open fun showAd() {
        // Before startRace has run there is no stream and no callback, so showAd does nothing and
        // reports nothing.
        if (!this::objectStream.isInitialized)
            return

        // consume can block for seconds, in readyFuture().get() and the ADMOB wait, so it runs on
        // executor rather than on the calling thread.
        if (this.objectStream.isReady()) {
            CompletableFuture.runAsync(
                Runnable {
                    this.objectStream.consume()
                },
                this.executor
            )
        } else {
            this.callback.onAdLoadFailed("No Ad Available at the moment")
        }
    }

    /**
     * Subclass hook that starts a load on one adapter with that network's config. collectNetworks
     * calls it once per matched network, inside the fetch task.
     */
    @Throws(JSONException::class)
    abstract fun requestNetwork(
        context: Context,
        placementId: String,
        networkConfig: AdRequest2.AdNetwork,
        network: NetworkAdapter,
        response: AdRequest2.AdResponse,
        callback: T
    )

    // True when at least one network adapter reports false for this placement
    fun isBlockedByAnyNetwork(placementId: String): Boolean {
        return Adivery.getInstance()
            .networks
            .any { !it.canShowAd(placementId) }
    }

    /**
     * Returns false until loadAdInOrder has created a stream. After that, it returns true when any
     * listed adapter has a ready stream for the placement.
     */
    fun isAvailable(): Boolean {
        if (!this::objectStream.isInitialized)
            return false

        return this.objectStream.isReady()
    }

    /**
     * Holds, as its result, the adapters matched from the server response in response order. It
     * answers readiness and show requests against each adapter's placement stream for placementId.
     */
    private class RaceStream<T : AdNotifier>(
        retryErrors: Boolean,
        private val loader: AdLoaderBase<T, *>,
        private val placementId: String,
        private val placementType: String,
        private val context: Context,
        private val count: Int,
        private val callback: T
    ) : BaseAdLoader2<ArrayList<NetworkAdapter>, Context>(retryErrors) {

        /**
         * Ignores completion; showWithAdapter uses it, so no fallback to another network follows
         * that show.
         */
        private object NoOpCallback : Function0<Unit> {
            override fun invoke() {}
        }

        override fun prepare() {
            setResult(ArrayList())
        }

        /**
         * Shows the first adapter, in list order, whose placement stream is ready. Its completion
         * callback then shows the next ready stream from a later adapter with a different network
         * name: with [A, B, C] and A shown, it keeps B and C and shows the first ready one. If
         * none is ready, first throws and onAdShowFailed is reported.
         */
        override fun show(context: Context, callback: Function0<Unit>) {
            val networks = data ?: return

            for (i in 0..networks.lastIndex) {
                val network = networks[i]

                val placement = network.findPlacement(placementId) ?: continue

                val stream = placement.stream ?: continue

                if (stream.isReady()) {
                    stream.show(context, object : Function0<Unit> {
                        override fun invoke() {
                            try {
                                data
                                    ?.filter { adapter -> adapter.networkName != network.networkName }
                                    ?.filter { other -> data!!.indexOf(other) > data!!.indexOf(network) }
                                    ?.map {
                                        it
                                            .findPlacement(placementId)
                                            ?.stream
                                    }?.first { it != null && it.isReady() }
                                    ?.show(context)
                            } catch (se: Exception) {
                                this@RaceStream.callback.onAdShowFailed("No Network found to show ad")
                            }
                        }
                    })
                    break
                }
            }
        }

        /**
         * Walks the adapters in list order, blocking on each one's readyFuture. An adapter is used
         * only if that future gave true and its placement stream is ready. The first such adapter
         * is shown and the loop stops; if none qualifies, nothing is shown and no callback fires.
         */
        override fun consume(callback: Function0<Unit>) {
            Logger.shared.debug("Async Consume for adivery adrace called. $data")

            val networks = data ?: return

            for (networkAdapter in networks) {
                var preConsume = networkAdapter.readyFuture().get()

                if (networkAdapter.networkName == "ADMOB") {
                    if (preConsume) {
                        // Only ADMOB waits: a fallback time of 3 gives up to 3000 ms, polled every
                        // 100 ms. A null fallback time gives 0, so there is no wait.
                        var waitTime = (networkAdapter.fallbackTime ?: 0) * 1000
                        val start = System.currentTimeMillis()

                        while (true) {
                            val diff = System.currentTimeMillis() - start

                            if (diff < waitTime) {
                                if (networkAdapter.isReady(placementId) == true) {
                                    // Network is ready. No need to wait.
                                    break
                                } else {
                                    // Network is not ready.. still need to wait
                                    Thread.sleep(100)
                                    continue
                                }
                            }

                            // The wait time exceeded
                            break
                        }
                    }
                }

                var stream = networkAdapter.findPlacement(placementId)?.stream

                if (stream == null || !stream.isReady()) continue

                if (!preConsume) continue

                // Showing is posted to the main looper because this code runs on the loader's
                // executor thread.
                Handler(Looper.getMainLooper()).post {
                    this.showWithAdapter(networkAdapter)
                }

                break
            }
        }

        override fun handleError(reason: String) {
            callback.onAdLoadFailed(reason)
        }

        /**
         * Reads loader.response, so it must run after handleResponse has stored it; a null or
         * empty network array reports a load failure and sets no result. Network ids without a
         * matching adapter are skipped, so the list can be shorter than the response.
         */
        private fun collectNetworks(
            callback: T,
            context: Context,
            placementId: String
        ) {
            val networks: Array<AdRequest2.AdNetwork>? = this.loader.response?.networks

            val readyNetworks = ArrayList<NetworkAdapter>()

            if (networks == null || networks.isEmpty()) {
                callback.onAdLoadFailed("No ad available at the moment")
                return
            }

            for (n in networks) {
                this.loader.adivery.findNetwork(n.networkId)
                    ?.also { adapter ->
                        readyNetworks.add(adapter)
                        this.loader.requestNetwork(
                            context,
                            placementId,
                            n,
                            adapter,
                            this.loader.response!!,
                            this.loader.callback
                        )
                    }
            }

            this.setResult(readyNetworks)
        }

        /**
         * Runs collectNetworks on a background thread and completes with null once it returns.
         */
        override fun createFetchTask(): CompletableFuture<Void> {
            return CompletableFuture.supplyAsync<Void> {
                collectNetworks(
                    this.callback,
                    this.context,
                    this.placementId
                )
                null
            }
        }

        /**
         * When a tracker row exists, records the status and elapsed milliseconds from startTime in
         * it. A null response logs the status as the string "null".
         */
        private fun handleResponse(
            requestId: Long?,
            startTime: Long,
            response: AdRequest2.AdResponse?
        ) {
            if (requestId != null)
                (loader.adivery.tracker
                    ?.updateResponse(
                        requestId,
                        null,
                        null,
                        null,
                        response?.statusCode.toString(),
                        (System.currentTimeMillis() - startTime).toString()
                    ))

            // dbId receives the tracker log id, or null.
            response?.dbId = requestId

            loader.response = response
        }

        /**
         * Always rethrows, so the cleanup future still completes exceptionally. Inside a
         * CompletableFuture chain the failure arrives wrapped, so the SdkException is looked for
         * in e.cause.
         */
        private fun handleRequestError(
            logId: Long?,
            startTime: Long,
            e: Throwable
        ): Nothing {
            val cause = e.cause

            if (cause is SdkException && logId != null) {
                loader.adivery.tracker
                    ?.updateResponse(
                        logId,
                        null,
                        null,
                        null,
                        cause.code.toString(),
                        (System.currentTimeMillis() - startTime).toString()
                    )
            }

            throw e
        }

        /**
         * Opens the tracker row before the request, so both handlers measure elapsed time from the
         * same startTime. requestAd asks the server for count ads.
         */
        override fun createCleanupTask(): CompletableFuture<Void> {
            val startTime = System.currentTimeMillis()
            val logId = loader.adivery.tracker?.insertResponse(
                startTime.toString(),
                Endpoints.getAdRequestUrl(),
                this.placementId,
                this.placementType
            )

            return AdRequestManager.requestAd(
                context,
                loader.adivery,
                placementId,
                placementType,
                count
            ).thenAccept { response ->
                handleResponse(
                    logId, startTime, response
                )
            }.exceptionally { handleRequestError(logId, startTime, it) }
        }

        /**
         * Runs on the main thread, where consume posted it; the show uses no fallback callback.
         */
        private fun showWithAdapter(adapter: NetworkAdapter) {
            adapter.findPlacement(placementId)
                ?.stream
                ?.show(context, NoOpCallback)

            prepareAndConsume()
        }

        /**
         * Uses the same scan as show, without showing; it returns true as soon as any adapter has
         * a ready placement stream.
         */
        override fun isReady(): Boolean {
            val networks = data ?: return false

            for (i in 0..networks.lastIndex) {
                val network = networks[i]

                val placement = network.findPlacement(placementId) ?: continue

                if (placement.stream?.isReady() == true)
                    return true
            }

            return false
        }
    }
}
