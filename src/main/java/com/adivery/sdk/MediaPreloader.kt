/*
 * Starts background downloads of the media listed in a config's preload_media array through
 * VideoCache, creating one CompletableFuture for each entry that has both a non-empty url and a
 * non-empty extension.
 */
package com.adivery.sdk

import android.text.TextUtils
import java.util.concurrent.CompletableFuture
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList

internal class MediaPreloader {
    fun preloadMedia(
        config: JSONObject?
    ) {
        if (config == null) return
        val downloadTasks: MutableList<CompletableFuture<Void?>> = LinkedList()
        val preload: JSONArray = config.optJSONArray("preload_media") ?: return
        for (i in 0 until preload.length()) {
            val entry: JSONObject = preload.optJSONObject(i) ?: continue
            val url = entry.optString("url")
            val ext = entry.optString("extension")
            // Entries missing either field are skipped, and only the url reaches the download
            // task.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(ext)) continue
            val downTask: CompletableFuture<Void?> = CompletableFuture.runAsync(
                VideoCache.downloadTask(url)
            )
            downloadTasks.add(downTask)
        }
        val tasksToWaitFor = downloadTasks.toTypedArray<CompletableFuture<*>>()
        // runAsync without an executor uses the common pool, and preloadMedia returns without
        // waiting on the combined future.
        CompletableFuture.allOf(*tasksToWaitFor)
    }
}
