package com.adivery.sdk

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The Google advertising id, read once at init (off the main thread); null when the Google
 * advertising id client is not on the class path or gives no id.
 */
internal object AdvertisingId {
    @Volatile
    private var id: String? = null

    fun initialize(context: Context) {
        if (!isClassAvailable("com.google.android.gms.ads.identifier.AdvertisingIdClient")) return
        id = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            Logger.shared.debug("Advertising id not available: ${e.message}")
            null
        }
    }

    fun getId(): String? = id
}
