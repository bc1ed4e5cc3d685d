/*
 * Adds empty failure and click handlers and an overridable onAdCompleted hook on top of
 * AdNotifier.
 */
package com.adivery.sdk

open class SimpleAdCallback : AdNotifier() {
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
    open fun onAdCompleted() {}
}
