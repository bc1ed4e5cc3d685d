/*
 * Shows an ad inside an existing activity by making an AdSandbox view the activity's content. It
 * registers itself as the sandbox's callbacks, so the sandbox can finish the activity.
 */
package com.adivery.sdk

import android.app.Activity
import com.adivery.sdk.networks.adivery.AdSandbox

internal class SandboxAdScreen(
    private val activity: Activity,
    private val adObject: AdObject<out AdCallbackAdapter>
) : AdActivityBase(), AdSandbox.ActivityCallbacks {
    private var sandbox: AdSandbox? = null

    override fun onFinishRequested() {
        activity.finish()
    }

    override fun onDestroy() {

    }

    override fun onPause() {

    }

    override fun onResume() {

    }

    /**
     * Before showAd has created the sandbox, this method does nothing.
     */
    override fun onBackPressed() {
        if (sandbox != null)
            sandbox?.onBackPressed()
    }

    override fun showAd() {
        val sandbox = AdSandbox(
            activity,
            adObject,
            this,
            null,
            null
        )
        this.sandbox = sandbox
        activity.setContentView(sandbox)
    }
}
