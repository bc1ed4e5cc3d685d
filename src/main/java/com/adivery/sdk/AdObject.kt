/*
 * Turns an ad response JSON into AdObject instances on a background thread. loadAd first rejects
 * responses that have neither a bundle nor a NATIVE config. parseAd then starts downloads of the
 * bundle and every media URL through VideoCache, parses each extra_configs entry into a child
 * AdObject, waits for the downloads, preloads media and hands the result to the consumer. Any
 * failure along that chain reaches handleLoadError, which reports one message to the callback.
 */
package com.adivery.sdk

import java.util.concurrent.CompletableFuture
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedList
import java.util.function.Consumer
import java.util.function.Supplier

/**
 * Holds one parsed ad: the bundle URL, a map from media id to URL, the placement config, and the
 * launcher and events derived from that config.
 */
internal class AdObject<Callback : AdNotifier?>(
    val bundle: String,
    val media: JSONObject,
    val config: JSONObject,
    val launcher: BrowserIntentLauncher,
    val callback: Callback
) {
    /**
     * Set by parseAd on the top-level object only, one entry per extra_configs item; children
     * never get children of their own.
     */
    var children: List<AdObject<Callback>>? = null
    val events = AdEvents(config.optJSONObject("events"))

    companion object {
        // Returns false instead of throwing when config is missing, is not an object or lacks
        // placement_type.
        fun isNativeAd(data: JSONObject): Boolean {
            try {
                val hasConfig = data.has("config")
                if (hasConfig) {
                    val config = data.getJSONObject("config")
                    return config.getString("placement_type") == "NATIVE"
                }
                return false
            } catch(e: Exception) {
                return false
            }
        }

        fun <Callback : AdNotifier?> loadAd(
            data: JSONObject,
            callback: Callback,
            mediaLoader: MediaPreloader, adObjectConsumer: Consumer<in AdObject<Callback>>
        ) {
            if (!data.has("bundle") &&  !isNativeAd(data)) {
                callback!!.onAdLoadFailed("No ad available at the moment")
                return
            }
            // parseAd blocks on downloads, so it runs through supplyAsync. A JSONException becomes
            // an SdkException that supplyAsync wraps, and exceptionally also catches anything the
            // consumer throws.
            CompletableFuture.supplyAsync(Supplier {
                try {
                    parseAd(data, callback, mediaLoader)
                } catch (e: JSONException) {
                    throw SdkException("Internal error: failed to parse ad params.", e)
                }
            })
                .thenAccept(adObjectConsumer)
                .exceptionally { e -> handleLoadError(callback, e) }
        }

        private fun handleLoadError(
            callback: AdNotifier?,
            e: Throwable
        ): Void? {
            Logger.shared.errorWithThrowable("Failed to load ad.", e)
            // exceptionally receives the wrapper, so the SdkException sits in e.cause; any other
            // cause, such as a failed download, yields the generic message.
            val message = if (e.cause is SdkException) (e.cause as SdkException).message else "Internal error"
            callback!!.onAdLoadFailed(message!!)
            return null
        }

        // Parses one extra_configs entry like parseAd but starts no bundle download of its own. It
        // reuses the parent's bundle URL, downloads and awaits its own media, and uses the entry
        // without its media array as the child's config.
        private fun <Callback : AdNotifier?> parseExtraConfig(
            data: JSONObject, bundle: String, callback: Callback,
            mediaLoader: MediaPreloader
        ): AdObject<Callback> {
            val bundleFuture = LinkedList<CompletableFuture<Void>>()
            val jsonArray = data.getJSONArray("media")
            val assets = JSONObject()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val url = jsonObject.getString("url")
                assets.put(jsonObject.getString("id"), url)
                val runAsync = CompletableFuture.runAsync(VideoCache.downloadTask(jsonObject.getString("url")))
                bundleFuture.add(runAsync)
            }
            data.remove("media")
            CompletableFuture.allOf(*bundleFuture.toTypedArray()).get()
            mediaLoader.preloadMedia(data)

            return AdObject(bundle, assets, data, BrowserIntentLauncher(data), callback)
        }

        private fun <Callback : AdNotifier?> parseAd(
            data: JSONObject,
            callback: Callback,
            mediaLoader: MediaPreloader
        ): AdObject<Callback> {
            // The downloads start at once and run in parallel. The parent waits on them only after
            // all children are parsed, and each child blocks on its own downloads.
            val bundleFuture = LinkedList<CompletableFuture<Void>>()
            var bundleUrl = ""
            if(data.has("bundle") ){
                bundleUrl = data.getString("bundle")
                bundleFuture.add(CompletableFuture.runAsync(VideoCache.downloadTask(bundleUrl)))
            }

            val jsonArray = data.getJSONArray("media")
            val assets = JSONObject()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val url = jsonObject.getString("url")
                assets.put(jsonObject.getString("id"), url)
                val runAsync = CompletableFuture.runAsync(VideoCache.downloadTask(jsonObject.getString("url")))
                bundleFuture.add(runAsync)
            }

            // extra_configs is optional, but the getJSONObject call below makes config mandatory:
            // a missing config throws after the children are already parsed.
            val config = data.optJSONObject("config")
            val additionalConfigs = config?.optJSONArray("extra_configs")
            val children = mutableListOf<AdObject<Callback>>()
            if (additionalConfigs != null) {
                (0 until additionalConfigs.length()).map {
                    additionalConfigs.getJSONObject(it)
                }.forEach {
                    children.add(parseExtraConfig(it, bundleUrl, callback, mediaLoader))
                }
            }
            val requiredConfig = data.getJSONObject("config")
            // Blocks this worker until every download ends; a failed download throws here and
            // fails the whole load.
            CompletableFuture.allOf(*bundleFuture.toTypedArray()).get()
            mediaLoader.preloadMedia(data)
            val adObject =
                AdObject(bundleUrl, assets, requiredConfig, BrowserIntentLauncher(requiredConfig), callback)
            adObject.children = children
            return adObject
        }
    }
}
