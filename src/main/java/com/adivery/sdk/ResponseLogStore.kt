/*
 * Keeps a SQLite log of ad responses in the RESPONSE_LOGS table and uploads it in batches. The
 * constructor opens the database at once, so the other methods use database and dbHelper without
 * checking. insertResponse caps the table at maxLogs rows by deleting one row first, and
 * updateResponse rewrites a row by id. uploadLogs posts up to 100 rows that have a status and are
 * old enough to the analytics endpoint, and deletes them only after a 200.
 */
package com.adivery.sdk

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

internal class ResponseLogStore(private val context: Context) {
    lateinit var database: SQLiteDatabase
    lateinit var dbHelper: ResponseLogDatabase
    private var opened: Boolean = false
    private val columnNames = arrayOf(
        "id",
        "created",
        "placement",
        "placement_type",
        "url",
        "res_status",
        "res_time",
        "show_time",
        "has_shown"
    )
    /**
     * Row cap checked before each insert. At 5000 rows, one row is removed before the new one is
     * added, so the count does not grow past 5000.
     */
    private val maxLogs = 5000

    init {
        open()
    }

    fun updateResponse(
        id: Long,
        url: String? = null,
        placementType: String? = null,
        placement: String? = null,
        res_status: String? = null,
        res_time: String? = null,
        has_shown: Boolean? = false,
        show_time: String? = null
    ): Int {
        // All seven columns are set on every call, including the ones whose arguments were left at
        // their defaults.
        val values = ContentValues()
        values.putString("placement", placement)
        values.putString("placement_type", placementType)
        values.putString("url", url)
        values.putString("res_status", res_status)
        values.putString("res_time", res_time)
        values.putString("show_time", show_time)
        values.putBoolean("has_shown", has_shown)
        // The id is written straight into the where clause. The return value is the number of rows
        // changed, 0 when no row has that id.
        return database.update("RESPONSE_LOGS", values, "id = $id", null)
    }

    fun insertResponse(
        created: String,
        url: String,
        placement: String? = null,
        placementType: String? = null,
        res_status: String? = null,
        res_time: String? = null,
        show_time: String? = null,
        has_shown: Boolean? = false
    ): Long {
        // When the table is full, the query takes whichever row SQLite returns first with no ORDER
        // BY and deletes it by id.
        if (countResponses() >= maxLogs) {
            val db: SQLiteDatabase? = database
            val cursor = db?.rawQuery("SELECT id from RESPONSE_LOGS LIMIT 1", null)
            if (cursor != null && cursor.moveToFirst()){
                val lastId = cursor.getLong(0)
                deleteResponse(lastId)
            }
            cursor?.close()
        }
        val values = ContentValues()
        values.put("created", created)
        values.put("placement", placement)
        values.put("placement_type", placementType)
        values.put("url", url)
        values.put("res_status", res_status)
        values.put("res_time", res_time)
        values.put("show_time", show_time)
        values.put("has_shown", has_shown)
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return database.insert("RESPONSE_LOGS", null, values)
    }

    fun deleteResponse(id: Long) {
        database.delete("RESPONSE_LOGS", "id=" + id, null)
    }

    fun countResponses(): Long = DatabaseUtils.queryNumEntries(dbHelper.readableDatabase, "RESPONSE_LOGS")

    /**
     * Replaces both the helper and the writable database and returns this for chaining.
     */
    fun open(): ResponseLogStore {
        dbHelper = ResponseLogDatabase(context)
        database = dbHelper.writableDatabase
        opened = true
        return this
    }

    fun uploadLogs() {
        val count = countResponses()
        if (count > 0) {
            val db: SQLiteDatabase? = dbHelper.readableDatabase
            val currentTime = System.currentTimeMillis()
            // Picks rows whose created value is more than 5000 below the current time and that
            // already have a status. For example, at now=20000 a row created at 14000 qualifies,
            // but one at 16000 does not.
            val cursor = db?.rawQuery("SELECT * from RESPONSE_LOGS WHERE ? - created > 5000 and res_status is not null LIMIT 100", arrayOf(currentTime.toString()))
            val jsonArray = JSONArray()
            var rowCount = 0
            if (cursor != null && cursor.moveToFirst()) {
                // The rowCount check mirrors the LIMIT 100, so at most 100 items are sent.
                do {
                    rowCount += 1
                    val jsonObject = JSONObject()
                    // The id goes out as a string and is parsed back to Long when deleting after
                    // the upload.
                    jsonObject.put("id", cursor.getString(0))
                    jsonObject.put("created", cursor.getString(1))
                    jsonObject.put("placement", cursor.getString(2))
                    jsonObject.put("placement_type", cursor.getString(3))
                    jsonObject.put("url", cursor.getString(4))
                    jsonObject.put("res_status", cursor.getString(5))
                    jsonObject.put("res_time", cursor.getString(6))
                    jsonObject.put("show_time", cursor.getString(7))
                    jsonObject.put("has_shown", cursor.getString(8))
                    jsonArray.put(jsonObject)
                } while (cursor.moveToNext() && rowCount < 100)
            }
            // If rows exist but none qualify, the request is still sent with an empty items array.
            val body = JSONObject()
            body.put("items", jsonArray)
            cursor?.close()
            val task = HttpPostTask(Endpoints.getRequestAnalyticsUrl(), body)
            // An SdkException's code stands in for the HTTP status, so a failure is compared the
            // same way as a real response.
            val taskResult = try { task.get().statusCode } catch (e: SdkException) { e.code }
            // Rows are deleted only after a 200. Any other status, or an I/O error, keeps them for
            // the next upload.
            if (taskResult == HttpURLConnection.HTTP_OK) {
                for (i in 0 until jsonArray.length()) {
                    val jobj = jsonArray.getJSONObject(i)
                    // Only the ids just sent are deleted, so rows inserted during the upload stay.
                    deleteResponse((jobj["id"] as String).toLong())
                }
            }
        }
    }
}
