/*
 * Opens the SQLite file twx_analytics.db at schema version 1 and creates the single analytics
 * table on first open. Its AUTOINCREMENT ids rise in insert order. It exposes one shared
 * TWXAnalyticsDao over that table.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDao

/** The library's local database; the host creates it from its Context. */
class TWXDatabase(context: Context) : SQLiteOpenHelper(context, "twx_analytics.db", null, 1) {

    /**
     * The DAO only keeps this helper and opens a readable or writable database for each query, so
     * building it here touches no file.
     */
    private val analyticsDao = TWXAnalyticsDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE analytics (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, json TEXT, session_id TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun analytics(): TWXAnalyticsDao? = analyticsDao
}
