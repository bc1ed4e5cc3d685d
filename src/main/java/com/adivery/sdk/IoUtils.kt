/*
 * Small stream, close and manifest helpers shared across the SDK.
 */
package com.adivery.sdk

import android.content.Context
import android.content.pm.PackageManager
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * Shared IO helpers.
 */
object IoUtils {
    /**
     * Reads stream.
     */
    @Throws(IOException::class)
    internal fun readStream(inputStream: InputStream): String {
        // Reads in 1 KB chunks to the end of the stream and decodes all bytes as UTF-8 at once, so
        // characters split across chunks stay whole; the input stream is left open.
        ByteArrayOutputStream().use { output ->
            val buffer = ByteArray(1024)
            var length: Int
            while (inputStream.read(buffer).also { it -> length = it } != -1) {
                output.write(buffer, 0, length)
            }
            return output.toString("UTF-8")
        }
    }

    /**
     * Closes the resource without raising on failure.
     */
    internal fun closeQuietly(closeable: Closeable?) {
        // Null is ignored, and close failures are only logged at debug level.
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                Logger.shared.debugWithError("Failed to close closeable.", e)
            }
        }
    }

    /**
     * Checks whether advertising-id tracking is allowed by manifest meta-data.
     */
    internal fun isTrackingAllowed(context: Context): Boolean {
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData = info.metaData
            // Only an explicit false disables tracking; missing meta-data, a missing key or a
            // lookup error all yield true.
            return metaData?.getBoolean("com.adivery.sdk.TRACK_ADVERTISING_ID", true) ?: true
        } catch (ignored: Exception) {
        }

        return true
    }
}
