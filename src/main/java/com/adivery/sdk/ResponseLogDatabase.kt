/*
 * Opens the SQLite database file that holds the RESPONSE_LOGS table, at schema version 1, creating
 * the table the first time.
 */
package com.adivery.sdk

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ResponseLogDatabase(context: Context?) : SQLiteOpenHelper(context, "ADIVERY_RESPONSE_LOGS.DB", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // id autoincrements; placement, placement_type and url are required, and every other
        // column may be null.
        db.execSQL("create table RESPONSE_LOGS(id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT, placement TEXT NOT NULL, placement_type TEXT NOT NULL, url TEXT NOT NULL, res_status TEXT, res_time TEXT, show_time TEXT, has_shown INTEGER );")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table and recreates it empty, discarding all stored logs.
        db.execSQL("DROP TABLE IF EXISTS RESPONSE_LOGS")
        onCreate(db)
    }

    companion object
}
