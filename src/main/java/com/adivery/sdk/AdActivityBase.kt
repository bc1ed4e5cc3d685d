package com.adivery.sdk

/**
 * The controller that AdActivity drives: it shows the ad and receives the activity's back press
 * and lifecycle calls.
 */
internal abstract class AdActivityBase {
    abstract fun showAd()

    open fun onBackPressed() {
    }

    open fun onPause() {
    }

    open fun onResume() {
    }

    open fun onDestroy() {
    }

    open fun onAdReady() {
    }

    open fun fallbackToSandbox() {
    }
}
