/*
 * Tests InstallationManager's cache and its error path. The first test seeds the
 * AdiveryInstallation preferences and calls requestInstallation directly, with a callback that
 * records the delivered installation. The second configures an app id that the back end refuses.
 * installs() counts installation requests per app id, which tells a cache hit from a network call.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import com.adivery.sdk.plugins.unity.AdiveryUnity
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The installation cache (cache_time, app id) and an installation error; no installation succeeds in this class. */
@RunWith(RobolectricTestRunner::class)
class InstallationRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun installs(appId: String) = Harness.backend.received()
        .count { it.path().endsWith("/installation") && JSONObject(it.body()).optString("app_id") == appId }

    @Test
    fun theCachedInstallationServesItsAppIdWithinCacheTimeOnly() {
        Harness.backend
        CookieHelper.init(app)
        val prefs = app.getSharedPreferences("AdiveryInstallation", Context.MODE_PRIVATE)
        prefs.edit().putFloat("cache_time", 1f).putLong("created", System.currentTimeMillis())
            .putString("app_id", "cached-app").putString("installation", """{"networks":[{"id":"ADIVERY"}]}""").commit()
        var delivered: InstallationManager.Installation? = null
        val callback = object : InstallationManager.InstallationCallback {
            override fun onInstallationReady(installation: InstallationManager.Installation?) { delivered = installation }
        }
        fun request(appId: String) {
            InstallationManager.setCallback(callback)
            // Any exception is ignored; only the callback and the request count are checked.
            runCatching { InstallationManager(app, appId).requestInstallation() }
        }

        request("cached-app")
        // Same app id and created now, so the installation comes from the cache and no request is
        // sent.
        assertEquals("ADIVERY", delivered!!.networks.single().networkId)
        assertEquals(0, installs("cached-app"))

        delivered = null
        // A different app id skips the cache: one request is sent, and nothing is delivered.
        request("other-app")
        assertNull(delivered)
        assertEquals(1, installs("other-app"))

        // Backdated by 61 minutes, past cache_time 1, so the cache is no longer used.
        prefs.edit().putLong("created", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)).commit()
        request("cached-app")
        assertNull(delivered)
        assertEquals(1, installs("cached-app"))
    }

    @Test
    fun anInstallationErrorConfiguresNoNetworkAndIsLogged() {
        Harness.backend
        AdiveryUnity.setLoggingEnabled(true)
        AdiveryUnity.configure(app, "unknown-app")

        // The failure is logged under the AdSdk tag, because logging was enabled just before.
        assertTrue(Harness.await { ShadowLog.getLogsForTag("AdSdk").any { it.msg.startsWith("SDK initialization failed") } })
        assertEquals(1, installs("unknown-app"))
        // After the failure no network is set up.
        assertTrue(Adivery.getInstance().networks.isEmpty())

        // An ad request asks the back end once more, and its final answer is not retried.
        AdiveryUnity.prepareInterstitialAd(app, "demo-interstitial")
        Harness.await(2000) { false }
        assertEquals(2, installs("unknown-app"))
    }
}
