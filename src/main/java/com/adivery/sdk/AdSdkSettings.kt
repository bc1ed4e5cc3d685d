package com.adivery.sdk

/**
 * Process-wide flags: the show throttle and whether an ad is being shown.
 */
object AdSdkSettings {
    @Volatile
    private var throttled = false

    @Volatile
    private var busy = false

    @JvmStatic
    fun isThrottled() = throttled

    @JvmStatic
    fun setThrottled(value: Boolean) {
        throttled = value
    }

    @JvmStatic
    fun setBusy(value: Boolean) {
        busy = value
    }
}
