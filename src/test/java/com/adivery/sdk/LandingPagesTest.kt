/*
 * Checks how the landing-page launchers choose an app to open a url. Before each test, two browser
 * packages are registered with Robolectric's package manager as handlers for one VIEW intent. The
 * shadow application queues every startActivity call in order, so each test reads back exactly
 * what was launched.
 */
package com.adivery.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Landing pages open through the listed packages, else the plain url. */
@RunWith(RobolectricTestRunner::class)
class LandingPagesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val url = "https://landing.test/page"

    @Before
    fun installBrowsers() {
        for (pkg in listOf("com.browser.one", "com.browser.two")) {
            val info = ResolveInfo()
            info.activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            // Both ResolveInfo entries sit under the same intent, so a query for it returns both
            // packages; a package missing from this list, such as com.not.installed, resolves to
            // nothing.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), info)
        }
    }

    /**
     * One landing item: the url plus the ordered packages allowed to open it.
     */
    private fun item(vararg packages: String) =
        JSONObject().put("landing_url", url).put("intent_packages", org.json.JSONArray(packages.toList()))

    @Test
    fun firstLandingUrlStopsAtTheFirstItemThatLaunches() {
        // The first item names an uninstalled package, so the second, com.browser.two, should
        // launch; the third must never be tried.
        val items = org.json.JSONArray().put(item("com.not.installed")).put(item("com.browser.two")).put(item("com.browser.one"))
        openFirstLandingUrl(app, items.toString())

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("com.browser.two", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)
        // A null second entry proves only one activity was started, so the loop stopped at the
        // first success.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun chooserOffersOnlyTheListedPackages() {
        ChooserIntentLauncher(item("com.browser.one")).launch(app)

        val chooser = shadowOf(app).nextStartedActivity
        // Of the two installed packages, the one not listed in the item ends up in the chooser's
        // exclusions.
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.map { it as ComponentName }
        assertEquals(listOf("com.browser.two"), excluded.map { it.packageName })
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
    }

    @Test
    fun browserLauncherFallsBackToThePlainUrlWhenNoListedPackageIsInstalled() {
        // The only listed package is not installed, so a plain VIEW intent for the url is expected
        // instead.
        BrowserIntentLauncher(item("com.not.installed")).launch(app)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }
}
