/*
 * Enforces frequency caps on ad impressions per placement. Impression records (placement plus
 * time) live in memory and are mirrored to SharedPreferences as one comma-joined string. The
 * constructor loads them, recordImpression appends and saves, and updateRules parses cap rules and
 * then drops records older than a day. canShow checks a placement against every rule, and it
 * allows everything until updateRules has run at least once.
 */
package com.adivery.sdk

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.StringTokenizer

class ImpressionCapper(context: Context) {
    /**
     * In-memory impression log; every change made to it here is followed by saveRecords, and
     * reloadRecords replaces it from storage.
     */
    var records: MutableList<ImpressionRecord>
    /**
     * Stays null until updateRules runs, and while it is null canShow allows every placement.
     */
    private var rules: MutableList<CapRule>? = null
    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.adivery.sdk.impressions", Context.MODE_PRIVATE)

    /**
     * Counts records whose placement is any of the given placements and whose timestamp is no
     * older than timespan. With now at 10,000,000 and an hour window of 3,600,000, a record at
     * 6,400,000 counts but one at 6,399,999 does not.
     */
    fun countImpressions(
        placements: List<String>,
        impressions: List<ImpressionRecord>,
        timespan: Long
    ): Int {
        var count = 0
        for (imp in impressions) {
            if (placements.contains(imp.placement) && currentTime() - timespan <= imp.timestamp) {
                count++
            }
        }
        return count
    }

    fun currentTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * A count of zero or an unknown window string both give 0, which isUnderCap treats as no cap.
     */
    fun getWindowMillis(rule: CapRule): Long {
        return if (rule.count == 0) 0 else toMillis(rule.window)
    }

    /**
     * A malformed rule (a missing key or a wrong type) is skipped whole by the catch, so the
     * remaining rules still load.
     */
    fun parseRules(array: JSONArray): MutableList<CapRule> {
        val rules = mutableListOf<CapRule>()
        val count = array.length()
        for (i in 0 until count) {
            try {
                val rJson: JSONObject = array.getJSONObject(i)
                val rule = CapRule()
                val placementIds: JSONArray = rJson.getJSONArray("placement_ids")
                for (j in 0 until placementIds.length()) {
                    rule.placements.add(placementIds.getString(j))
                }
                rule.window = rJson.getString("window")
                rule.count = rJson.getInt("count")
                rules.add(rule)
            } catch (ignored: JSONException) {
            }
        }
        return rules
    }

    /**
     * A record must be strictly newer than 24 hours to stay; pruneExpired removes the rest.
     */
    fun isWithinDay(record: ImpressionRecord): Boolean {
        return currentTime() - toMillis("day") < record.timestamp
    }

    /**
     * Impressions on any placement the rule names count toward one shared limit. Example: count 3,
     * window "hour" and three matching records in the last hour give 3 < 3, which is false, so the
     * placement is capped.
     */
    fun isUnderCap(
        rule: CapRule,
        placementId: String,
        records: MutableList<ImpressionRecord>
    ): Boolean {
        val time = getWindowMillis(rule)
        if (time == 0L) {
            return true
        }
        if (rule.count == 0) {
            return true
        }
        // A rule that does not name this placement never blocks it.
        if (!rule.placements.contains(placementId)) {
            return true
        }
        return countImpressions(rule.placements, records, time) < rule.count
    }

    fun canShow(placementId: String): Boolean {
        val localRules = rules ?: return true
        for (rule in localRules) {
            if (!isUnderCap(rule, placementId, records)) {
                return false
            }
        }
        return true
    }

    fun createRecord(placementId: String): ImpressionRecord {
        return ImpressionRecord(placementId, currentTime())
    }

    fun loadRecords(): MutableList<ImpressionRecord> {
        val list = mutableListOf<ImpressionRecord>()
        val string = prefs.getString("records", "")
        // StringTokenizer skips empty tokens, so the trailing comma written by saveRecords adds
        // nothing, and a placement with no following timestamp is dropped.
        val st = StringTokenizer(string, ",")
        while (st.hasMoreTokens()) {
            val placement = st.nextToken()
            if (st.hasMoreTokens()) {
                val timestamp = st.nextToken().toLong()
                list.add(ImpressionRecord(placement, timestamp))
            }
        }
        return list
    }

    fun updateRules(rules: JSONArray) {
        this.rules = parseRules(rules)
        Logger.shared.info(rules.toString())
        // Pruning to one day covers every rule, since the longest window toMillis knows is a day.
        pruneExpired()
    }

    fun toMillis(window: String): Long {
        return when (window.toLowerCase(Locale.getDefault())) {
            "minute" -> DateUtils.MINUTE_IN_MILLIS
            "hour" -> DateUtils.HOUR_IN_MILLIS
            "day" -> DateUtils.DAY_IN_MILLIS
            else -> 0
        }
    }

    fun reloadRecords() {
        records = loadRecords()
    }

    fun pruneExpired() {
        val expired = mutableListOf<ImpressionRecord>()
        for (imp in records) {
            if (!isWithinDay(imp)) {
                expired.add(imp)
            }
        }
        records.removeAll(expired)
        saveRecords()
    }

    fun recordImpression(placementId: String?) {
        // An empty placement would write an empty token that loadRecords skips, which would shift
        // every later pair.
        if (placementId == null || placementId.isEmpty()) return
        val imp = createRecord(placementId)
        records.add(imp)
        saveRecords()
    }

    // Records are persisted as comma-separated placement,timestamp pairs
    fun saveRecords() {
        // For records a@100 and b@200 this builds "a,100,b,200,".
        val builder = StringBuilder()
        for (imp in records) {
            builder.append(imp.placement)
            builder.append(",")
            builder.append(imp.timestamp)
            builder.append(",")
        }
        val pref = builder.toString()
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("records", pref).apply()
    }

    class ImpressionRecord(val placement: String, val timestamp: Long)

    class CapRule {
        val placements: MutableList<String> = mutableListOf()
        var window: String = ""
        var count: Int = 0
    }

    /**
     * Runs after the property initializers above, so prefs is ready when loadRecords reads it.
     */
    init {
        records = loadRecords()
    }
}
