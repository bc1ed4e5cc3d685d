package com.adivery.sdk

/**
 * An ad that a network has loaded and that is waiting to be shown.
 */
abstract class LoadedAd {
    abstract fun show(callback: (() -> Unit)?)

    open val isReady: Boolean
        get() = true

    open val networkName: String?
        get() = null
}
