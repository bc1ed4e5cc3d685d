/*
 * Downloads video files into a disk LRU cache under the app's cache directory and looks them up by
 * URL. init must succeed first. Until diskCache is set, writes fail and lookups return null or
 * false. Keys come from hashUrl, and each entry holds a single file at index 0. getCachedFilePath
 * reaches that file by path, and openCachedStream reaches it through a snapshot. downloadTask
 * wraps downloadVideo in a Runnable for running off the calling thread.
 */
package com.adivery.sdk

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object VideoCache {
    /**
     * Stays null when the context is null, there is no cache dir, or open throws.
     */
    private var diskCache: DiskLruCache? = null

    fun init(context: Context?) {
        initCache(context)
    }

    private fun getCacheDir(context: Context): File? {
        val path = context.cacheDir?.path
        if (path != null) {
            return File(path + File.separator + "adivery-cache")
        }
        return null
    }

    private fun cacheKey(url: String?): String {
        // A null URL throws a NullPointerException here. Callers catch only IOException, so it
        // propagates.
        return hashUrl(url!!)
    }

    private fun initCache(context: Context?) {
        // Only the first successful init creates the cache, and later calls do nothing.
        if (context != null && diskCache == null) {
            val cacheDir = getCacheDir(context) ?: return
            val cacheSize = getDefaultCacheSize(cacheDir)
            try {
                diskCache = DiskLruCache.open(cacheDir, 1, 1, cacheSize)
            } catch (exception: IOException) {
                Logger.shared.debug("cannot create lruCache")
            }
        }
    }

    // this should be called in a new thread runnable
    fun downloadVideo(videoUrl: String?) {
        // A committed entry makes the download a no-op, with no network access.
        if (isCached(videoUrl)) {
            Logger.shared.debug("cache $videoUrl already exists")
            return
        }
        var inputStream: InputStream? = null
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(videoUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            inputStream = BufferedInputStream(urlConnection.inputStream)
            // For status 400 and above, reading inputStream has already thrown, so those responses
            // land in the catch block, not the else branch.
            val statusCode: Int = urlConnection.responseCode
            if (statusCode in 200..299) {
                writeToCache(videoUrl, inputStream)
            } else {
                Logger.shared.debug("VideoDownloader encountered unexpected statusCode: $statusCode")
            }
        } catch (exception: Exception) {
            Logger.shared.debugWithError("FileDownloader internal error", exception)
        } finally {
            // Runs on every path, including early failures where the stream or connection is still
            // null.
            IoUtils.closeQuietly(inputStream)
            urlConnection?.disconnect()
        }
    }

    /**
     * A null URL yields no task, so cacheKey never sees null through this path.
     */
    fun downloadTask(videoUrl: String?): Runnable? {
        return if (videoUrl == null) {
            null
        } else {
            Runnable {
                downloadVideo(videoUrl)
            }
        }
    }

    private fun writeToCache(url: String?, inputStream: InputStream): Boolean {
        val currentDiskCache = diskCache ?: return false
        var editor: DiskLruCache.Editor? = null
        try {
            // edit returns null while another edit of the same key is open, and the write is
            // skipped.
            editor = currentDiskCache.edit(cacheKey(url))
            if (editor == null) {
                return false
            }
            val bos = BufferedOutputStream(editor.newOutputStream(0))
            // use closes the stream also when the copy fails.
            bos.use {
                inputStream.copyTo(bos)
                bos.flush()
            }
            // The journal is flushed and then commit publishes the entry. On any failure, abort
            // discards the partial file instead.
            diskCache!!.flush()
            editor.commit()
            return true
        } catch (e: Exception) {
            Logger.shared.debugWithError("cannot put into cache", e)
            if (editor != null) {
                try {
                    editor.abort()
                } catch (e: IOException) {
                }
            }
        }
        return false
    }

    fun getCachedFilePath(videoUrl: String?): String? {
        if (diskCache == null) {
            return null
        }
        // Follows the cache's naming of the committed file for value index 0 as the key plus ".0",
        // so it exists only after a commit.
        var result = diskCache!!.directory.toString() + File.separator + cacheKey(videoUrl) + ".0"
        return if (File(result).exists()) {
            result
        }else {
            null
        }
    }

    fun openCachedStream(videoUrl: String?): InputStream? {
        val currentDiskCache = diskCache ?: return null
        try {
            val snapshot: DiskLruCache.Snapshot? = currentDiskCache.get(cacheKey(videoUrl))
            if (snapshot != null) {
                // The caller owns the returned stream and must close it.
                return snapshot.getInputStream(0)
            }
        } catch (e: IOException) {
        }
        return null
    }

    fun isCached(videoUrl: String?): Boolean {
        val currentDiskCache = diskCache ?: return false
        try {
            val snapshot: DiskLruCache.Snapshot? = currentDiskCache.get(cacheKey(videoUrl))
            if (snapshot != null) {
                // Only existence matters, so the snapshot is closed at once.
                snapshot.close()
                return true
            }
        } catch (e: IOException) {
        }
        return false
    }
}
