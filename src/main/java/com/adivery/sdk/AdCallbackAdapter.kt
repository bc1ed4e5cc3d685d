/*
 * Supplies empty load-failure, shown, click and show-failure handlers, so subclasses override only
 * the events they need.
 */
package com.adivery.sdk

open class AdCallbackAdapter : AdNotifier() {
    override fun onAdLoadFailed(reason: String) {}
    open fun onAdShown() {}
    override fun onAdClicked() {}
    override fun onAdShowFailed(reason: String) {}
}
