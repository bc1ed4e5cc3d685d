/*
 * Exercises ImpressionCapper and ResponseLogStore directly. capper() seeds records with ages in
 * milliseconds before now and saves them, so a new ImpressionCapper reads them back; rule() builds
 * the JSON shape that updateRules takes: placement ids, a window name and a count. The store test
 * fills 5000 rows in one transaction, then checks that one more insert drops only the oldest row
 * and leaves no cursor open. The last test checks that a failed upload keeps the log and still
 * sets up the cached networks.
 */
package com.adivery.sdk

import android.app.Application
import android.content.Context
import backend.BackendServer
import com.adivery.sdk.plugins.unity.AdiveryUnity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowCloseGuard

/** ImpressionCapper's windows and rules; ResponseLogStore's 5000-row cap. */
@RunWith(RobolectricTestRunner::class)
class CapsAndLogsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val minute = 60_000L

    private fun rule(window: String, count: Int, vararg placements: String) =
        JSONObject().put("placement_ids", JSONArray(placements.toList())).put("window", window).put("count", count)

    private fun capper(vararg agesAndPlacements: Pair<Long, String>) = ImpressionCapper(app).apply {
        val now = System.currentTimeMillis()
        agesAndPlacements.forEach { (age, placement) -> records.add(ImpressionCapper.ImpressionRecord(placement, now - age)) }
        saveRecords()
    }

    @Test
    fun aRuleCountsItsPlacementsTogetherWithinItsWindow() {
        // Within the last hour "a" and "b" have one record each (30 and 59 minutes old); the
        // 61-minute record falls outside. Their shared count of 2 is reached, so both are refused,
        // while "c", which is in no rule, passes.
        val capper = capper(30 * minute to "a", 59 * minute to "b", 61 * minute to "a")
        capper.updateRules(JSONArray().put(rule("Hour", 2, "a", "b")))
        assertFalse(capper.canShow("a"))
        assertFalse(capper.canShow("b"))
        assertTrue(capper.canShow("c"))

        // Both "Hour" and "hour" act as the hour window. The hour now allows 3, so "a" passes; its
        // new impression then fills both the per-minute rule for "a" and the shared hour count of
        // 3 with "b".
        capper.updateRules(JSONArray().put(rule("hour", 3, "a", "b")).put(rule("minute", 1, "a")))
        assertTrue(capper.canShow("a"))
        capper.recordImpression("a")
        assertFalse(capper.canShow("a"))
        assertFalse(capper.canShow("b"))
    }

    @Test
    fun aZeroCountOrUnknownWindowIsOffAndOldRecordsArePruned() {
        // One record is 10 minutes old, the other 25 hours old.
        val capper = capper(10 * minute to "a", 25 * 60 * minute to "a")
        // A count of 0 and the unrecognised window week each disable their rule, so "a" can show.
        capper.updateRules(JSONArray().put(rule("day", 0, "a")).put(rule("week", 1, "a")))
        assertTrue(capper.canShow("a"))

        // A day allows one impression and the 10-minute record fills it; the 25-hour record is
        // pruned from storage, so a fresh capper loads only one record.
        capper.updateRules(JSONArray().put(rule("day", 1, "a")))
        assertFalse(capper.canShow("a"))
        assertEquals(1, ImpressionCapper(app).records.size)
    }

    @Test
    fun theLogKeepsAtMost5000RowsDroppingTheOldest() {
        val store = ResponseLogStore(app)
        store.database.beginTransaction()
        // insertResponse returns the row id; first is kept to check which row gets dropped.
        val first = store.insertResponse("1", "url", "p", "BANNER")
        repeat(4999) { store.insertResponse("2", "url", "p", "BANNER") }
        store.database.setTransactionSuccessful()
        store.database.endTransaction()
        assertEquals(5000L, store.countResponses())

        // ShadowCloseGuard collects resources dropped without close, so the count before and after
        // the insert must match.
        val open = ShadowCloseGuard.getErrors().size
        val last = store.insertResponse("3", "url", "p", "BANNER")
        assertEquals(5000L, store.countResponses())
        assertEquals(open, ShadowCloseGuard.getErrors().size) // no cursor left open
        store.database.rawQuery("SELECT min(id), max(id) FROM RESPONSE_LOGS", null).use {
            it.moveToFirst()
            // The 5001st insert dropped only the oldest row, so ids now run from first + 1 to
            // last.
            assertEquals(first + 1, it.getLong(0))
            assertEquals(last, it.getLong(1))
        }
    }

    @Test
    fun aFailedLogUploadKeepsTheRowsAndStillConfiguresTheCachedNetworks() {
        // Starting and then stopping a server yields a base URL on a port that no longer listens.
        System.setProperty("adivery.endpoint", BackendServer.start(0).apply { stop() }.baseUrl()) // unreachable
        // Seeds a cached installation for cached-app, created now under cache_time 1, with three
        // networks, so configure can work without the server.
        app.getSharedPreferences("AdiveryInstallation", Context.MODE_PRIVATE).edit().putFloat("cache_time", 1f)
            .putLong("created", System.currentTimeMillis()).putString("app_id", "cached-app")
            .putString("installation", """{"networks":[{"id":"ADIVERY","vast_url":"v","request_tracking_enabled":true},
                {"id":"ADMOB"},{"id":"UNITYADS","game_id":"g","local":"true"}]}""").commit()
        val store = ResponseLogStore(app)
        store.insertResponse((System.currentTimeMillis() - 10_000).toString(), "url", "p", "BANNER", "200")

        AdiveryUnity.configure(app, "cached-app")
        // The cached networks are configured even though no server answers, and the one logged row
        // is still there.
        assertTrue(Harness.await { Adivery.getInstance().networks.size == 3 })
        assertEquals(1L, store.countResponses())
    }
}
