/*
 * A loaded ad with an optional hook that receives an activity; by default the hook does nothing.
 */
package com.adivery.sdk

import android.app.Activity

abstract class ActivityListener : LoadedAd() {
    open fun onActivityAttached(activity: Activity) {}
}
