/*
 * Holds load listeners that onAdLoaded calls in the order they were added, while subclasses must
 * supply the failure and click handling.
 */
package com.adivery.sdk

import java.util.ArrayList

abstract class AdNotifier {
    /**
     * The list is public and nullable: once it is set to null, adds are silently dropped and
     * onAdLoaded notifies nobody.
     */
    var listener: ArrayList<((LoadedAd) -> Unit)?>? = ArrayList()

    fun addOnAdLoadListener(listener: (LoadedAd) -> Unit) {
        this.listener?.add(listener)
    }

    open fun onAdLoaded(loadedAd: LoadedAd) {
        listener?.let {
            for (l in it) {
                l?.invoke(loadedAd)
            }
        }
    }

    abstract fun onAdLoadFailed(reason: String)
    abstract fun onAdShowFailed(reason: String)
    abstract fun onAdClicked()
}
