/*
 * Checks that AdiveryUnity calls made on a background thread take effect only once the main looper
 * runs. fromUnity runs a block on a new thread and joins it, so the assertions right after it
 * still see the SDK untouched. Harness.await then idles the main looper until the queued work has
 * reached the back end. The same pattern covers configure, logging, the user id, preloading, the
 * GDPR dialog, isLoaded and showAd.
 */
package com.adivery.sdk

import android.app.Activity
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The Unity plug-in: each entry point called from the host's own thread reaches the SDK on the main thread. */
@RunWith(RobolectricTestRunner::class)
class AdiveryUnityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = Adivery.getInstance()

    /**
     * Runs call on a fresh thread and blocks until it ends, so work it posts is queued but the
     * main looper has not run it yet.
     */
    private fun fromUnity(call: () -> Unit) = Thread(call).apply { start() }.join()

    /**
     * A plain substring match on each ad-request body, so no JSON parsing is needed to find the
     * placement id.
     */
    private fun requested(placementId: String) =
        Harness.backend.received().any { it.path().endsWith("/ad-request") && it.body().contains(placementId) }

    @Test
    fun everyEntryPointReachesTheSdkOnTheMainThread() {
        Harness.backend.data().getJSONObject("apps").getJSONObject("demo-app-id").getJSONObject("installation").put("debug", false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fromUnity {
            AdiveryUnity.configure(app, "demo-app-id")
            AdiveryUnity.setLoggingEnabled(true)
            AdiveryUnity.setUserId("unity-user")
            AdiveryUnity.prepareInterstitialAd(app, "demo-interstitial")
            AdiveryUnity.prepareRewardedAd(app, "demo-rewarded")
            AdiveryUnity.setUpGDPRDialog(activity)
        }
        // Nothing has run on the main looper yet, so appId, userId and the dialog are all still
        // unset.
        assertNull(sdk.appId)
        assertNull(sdk.userId)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        assertTrue(Harness.await { requested("demo-interstitial") && requested("demo-rewarded") })
        assertEquals("demo-app-id", sdk.appId)
        assertEquals("unity-user", sdk.userId)
        assertTrue(Logger.shared.enabled)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        var loaded = false
        // isLoaded is also asked from another thread, and the wait repeats it until the
        // interstitial has loaded.
        assertTrue(Harness.await { fromUnity { loaded = AdiveryUnity.isLoaded("demo-interstitial") }; loaded })
        fromUnity { AdiveryUnity.showAd("demo-interstitial") }
        // The activity start is not immediate: nothing starts until the looper idles.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(Harness.await { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals("com.adivery.sdk.networks.adivery.AdActivity", shadowOf(app).nextStartedActivity.component!!.className)
        // A placement that was never prepared reports not loaded, even when asked on the test
        // thread.
        assertFalse(AdiveryUnity.isLoaded("demo-unknown"))
    }
}
