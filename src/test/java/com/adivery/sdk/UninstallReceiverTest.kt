/*
 * Configures the SDK for demo-app-id under Robolectric so that the installation the back end
 * serves is cached in the "AdiveryInstallation" preferences. Then hands PACKAGE_REMOVED intents
 * straight to the registered UninstallReceiver and checks which of them clear that file.
 */
package com.adivery.sdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.adivery.sdk.core.UninstallReceiver
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Removing a market app clears the cached installation; other packages and replacements leave it. */
@RunWith(RobolectricTestRunner::class)
class UninstallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cache = app.getSharedPreferences("AdiveryInstallation", Context.MODE_PRIVATE)

    /** The manifest's receiver gets the broadcast as the system hands it (Robolectric registers it without its data scheme). */
    private fun removed(pkg: String, replacing: Boolean = false) {
        val intent = Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing)
        // Requires the manifest to route this intent to UninstallReceiver alone before the
        // receiver is called directly.
        assertEquals(UninstallReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name)
        shadowOf(app).registeredReceivers.single { it.broadcastReceiver is UninstallReceiver }.broadcastReceiver.onReceive(app, intent)
    }

    @Test
    fun marketRemovalClearsTheCachedInstallation() {
        Harness.backend.data().getJSONObject("apps").getJSONObject("demo-app-id").getJSONObject("installation").put("cache_time", 1)
        AdiveryUnity.configure(app, "demo-app-id")
        // The cache may be written later, so this polls for it.
        assertTrue(Harness.await { cache.contains("installation") })

        removed("com.example.other")
        // A replacement of the market package, like the removal of an unrelated package, must keep
        // the cache.
        removed("com.android.vending", replacing = true)
        assertTrue(cache.contains("installation"))

        removed("com.amazon.venezia")
        // Every key in that preferences file is gone, not only installation.
        assertTrue(cache.all.isEmpty())
    }
}
