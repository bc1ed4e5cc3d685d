/*
 * Runs configuration against the back end and reads what it received. configured() starts the lazy
 * back end, then configures through AdiveryUnity, or through init when given a fresh Adivery2, and
 * waits until all seven networks are set up. bodies() parses the JSON bodies sent to one api/v1
 * endpoint. Tests rely on state kept across calls in the same JVM: the shared instance, the stored
 * cookie, the response log and the scheduled job. Two of them assert that a second configure sends
 * or schedules nothing new.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import com.adivery.sdk.plugins.unity.AdiveryUnity
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Configuring, the logging switch and user id, request logs, cookies and the location job against
 * the stand-in back end, and AdRequestManager's failure counts.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The network names, in the order configure is expected to build them.
     */
    private val all = listOf("ADIVERY", "ADMOB", "MINTEGRAL", "UNITYADS", "CHARTBOOST", "IRONSOURCE", "StartIO")

    private fun configured(adivery: Adivery2? = null): Adivery2 {
        // Reading the lazy property starts the server and points the endpoint property at it.
        Harness.backend
        if (adivery == null) AdiveryUnity.configure(app, "demo-app-id") else adivery.init(app, "demo-app-id")
        val it = adivery ?: Adivery.getInstance()
        assertTrue(Harness.await { it.networks.size == all.size })
        return it
    }

    private fun bodies(endpoint: String) =
        Harness.backend.received().filter { it.path().endsWith("/api/v1/$endpoint") }.map { JSONObject(it.body()) }

    @Test
    fun configureSetsUpTheListedNetworksOnceWithTheirConfig() {
        val adivery = configured()
        val capper = adivery.impressionCapper
        // A second configure on the shared instance; the wait that follows gives any extra
        // installation request time to arrive.
        configured()
        Harness.await(300) { false }

        assertEquals(all, adivery.networks.map { it.networkName })
        assertTrue(capper === adivery.impressionCapper)
        // Only one installation request was sent, despite two configures.
        val install = bodies("installation").single()
        assertEquals("demo-app-id", install.getString("app_id"))
        assertEquals("robolectric", install.getJSONObject("device").getString("model"))
        assertEquals(app.packageName, install.getString("package"))
        val provider = adivery.networks[0] as AdiveryAdProvider
        // The vast URL is expected under files on the same server as the api/v1 base.
        assertEquals(Harness.backend.baseUrl().replace("api/v1/", "files/vast.xml"), provider.vastUrl)
        assertEquals(4, provider.placementPolicies.size)
        assertTrue(Logger.enabled)
        // Twenty impressions reach the interstitial cap, while the rewarded placement is counted
        // separately.
        repeat(20) { capper!!.recordImpression("demo-interstitial") }
        assertFalse(capper!!.canShow("demo-interstitial"))
        assertTrue(capper.canShow("demo-rewarded"))
    }

    @Test
    fun aRefreshAnHourLaterReplacesTheNetworksAndTracksEachActivityOnce() {
        val adivery = configured(Adivery2())
        val first = adivery.networks.toList()
        // Zeroing the private lastRequestTime by reflection makes the next init treat the last
        // request as long past, so it refreshes.
        Adivery2::class.java.getDeclaredField("lastRequestTime").apply { isAccessible = true }.setLong(adivery, 0L)
        adivery.init(app, "demo-app-id")
        // Every network object is new, and none comes from the first list.
        assertTrue(Harness.await { adivery.networks.size == all.size && adivery.networks.none { it in first } })
        Harness.await(500) { false }
        assertEquals(all, adivery.networks.map { it.networkName })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Although init ran twice, the new activity appears in the lifecycle stack only once.
        assertEquals(1, adivery.lifecycleCallbacks.activityStack.count { it === activity })
    }

    @Test
    fun loggingSwitchAndUserIdInTheNextAdRequest() {
        configured()
        AdiveryUnity.setLoggingEnabled(false)
        // The switch is applied on the main looper, so the test waits for it.
        assertTrue(Harness.await { !Logger.enabled })
        AdiveryUnity.setLoggingEnabled(true)
        assertTrue(Harness.await { Logger.enabled })

        AdiveryUnity.setUserId("user-7")
        AdiveryUnity.prepareInterstitialAd(app, "demo-interstitial")
        assertTrue(Harness.await { bodies("ad-request").any { it.optString("placement_id") == "demo-interstitial" } })
        // An empty user id clears it, so the next ad-request has no user_id field.
        AdiveryUnity.setUserId("")
        AdiveryUnity.prepareRewardedAd(app, "demo-rewarded")
        assertTrue(Harness.await { bodies("ad-request").any { it.optString("placement_id") == "demo-rewarded" } })

        val requests = bodies("ad-request").associateBy { it.getString("placement_id") }
        assertEquals("user-7", requests["demo-interstitial"]!!.optString("user_id"))
        assertFalse(requests["demo-rewarded"]!!.has("user_id"))
    }

    @Test
    fun requestLogsAreUploadedAtConfigureAndDeletedAfterA200() {
        val store = ResponseLogStore(app)
        // A created value of 1000 lies far in the past; the second row is stamped now.
        store.insertResponse("1000", Endpoints.getAdRequestUrl(), "demo-banner", "BANNER", "200", "12")
        store.insertResponse(System.currentTimeMillis().toString(), Endpoints.getAdRequestUrl(), "demo-banner", "BANNER", "200", "9")

        val adivery = configured(Adivery2())
        // Only the old row was uploaded and deleted, and the current one remains.
        assertTrue(Harness.await { store.countResponses() == 1L })
        val items = bodies("request-analytics").single().getJSONArray("items")
        assertEquals(1, items.length())
        assertEquals("1000", items.getJSONObject(0).getString("created"))

        // A new prefetch writes its own log row, whose status becomes 200.
        adivery.prefetchAd(app, "demo-native")
        assertTrue(Harness.await {
            store.database.rawQuery("SELECT res_status FROM RESPONSE_LOGS WHERE placement = ?", arrayOf("demo-native"))
                .use { it.moveToFirst() && it.getString(0) == "200" }
        })
    }

    @Test
    fun theBackEndsCookieComesBackAlsoAfterANewInit() {
        Harness.backend
        CookieHelper.init(app)
        // The first call receives the session cookie and the second sends it back; after a new
        // init the third must send the same cookie.
        repeat(2) { HttpPostTask(Endpoints.getIpStatusUrl(), JSONObject()).get() }
        CookieHelper.init(app)
        HttpPostTask(Endpoints.getIpStatusUrl(), JSONObject()).get()

        val cookies = Harness.backend.received().filter { it.path().endsWith("ip-status") }.map { it.cookie() }
        assertTrue(cookies[1].startsWith("adivery_session="))
        assertEquals(cookies[1], cookies[2])
    }

    @Test
    fun configureSchedulesTheLocationJobOnce() {
        val adivery = Adivery2()
        configured(adivery)
        configured(adivery)

        // Configuring twice leaves one pending job: id 1001, every 30 minutes, for the location
        // job service.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(1001, job.id)
        assertEquals(TimeUnit.MINUTES.toMillis(30), job.intervalMillis)
        assertEquals("com.adivery.data.location.LocationJobService", job.service.className)
    }

    @Test
    fun failureCountsArePerPlacementAndResetBySuccess() {
        val adivery = configured()
        // True when the request's future completes without throwing; requests for the inactive
        // placement fail.
        fun request(placement: String) =
            runCatching { AdRequestManager.requestAd(app, adivery, placement, "BANNER", 0).get() }.isSuccess

        assertEquals(listOf(false, false, true, false, true),
            listOf("demo-inactive", "demo-inactive", "demo-banner", "demo-inactive", "demo-banner").map { request(it) })
        val counts = bodies("ad-request").filter { it.getString("placement_type") == "BANNER" }.map { it.getInt("error_count") }
        // The third inactive request sends 2 although a banner succeeded in between, so a success
        // resets only its own placement's count.
        assertEquals(listOf(0, 1, 0, 2, 0), counts)
    }
}
