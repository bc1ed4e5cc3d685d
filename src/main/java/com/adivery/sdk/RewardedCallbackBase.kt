/*
 * Gives no-op defaults for the show, show-failure, load-failure and click events, plus an
 * overridable onRewardEarned hook.
 */
package com.adivery.sdk

abstract class RewardedCallbackBase : AdCallbackAdapter() {
    override fun onAdShown() {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdClicked() {}
    open fun onRewardEarned(rewarded: Boolean) {}
}
