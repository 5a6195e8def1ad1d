/*
 * Runs the raw SQL behind the analytics buffer: rows are inserted pending, and a dispatch claims
 * every pending row by writing its session id. It then either deletes that batch after an upload
 * or clears the id to put the rows back. Each call opens the helper's database itself. The list
 * queries size their result from cursor.count before stepping through the rows.
 */
package com.allalin.articlelibrary.data.room.dao

import android.content.ContentValues
import android.database.DatabaseUtils
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalytics

/**
 * The queries on the analytics table. A row with a null session id is pending; a dispatch marks
 * the pending rows with its own id.
 */
class TWXAnalyticsDao(private val database: TWXDatabase) {

    val eventKeys: List<String>?
        get() = database.readableDatabase.rawQuery("SELECT DISTINCT event FROM analytics", null).use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(0) }
        }

    fun insert(analytics: TWXAnalytics) {
        val values = ContentValues()
        values.put("event", analytics.event)
        values.put("json", analytics.json)
        values.put("session_id", analytics.sessionId)
        // insertOrThrow raises an SQLException on failure instead of returning -1. A null
        // sessionId stores NULL, so a new row normally starts pending.
        database.writableDatabase.insertOrThrow("analytics", null, values)
    }

    fun updateSessionId(sessionId: String) {
        val values = ContentValues()
        values.put("session_id", sessionId)
        // Rows inserted after this update stay pending, so a later dispatch never claims rows that
        // an earlier one already holds.
        database.writableDatabase.update("analytics", values, "session_id IS NULL", null)
    }

    fun getCountForSessionID(sessionId: String): Int =
        DatabaseUtils.queryNumEntries(database.readableDatabase, "analytics", "session_id = ?", arrayOf(sessionId)).toInt()

    fun getAnalyticsByEvent(event: String, sessionId: String): List<TWXAnalytics?>? =
        database.readableDatabase.rawQuery(
            "SELECT id, event, json, session_id FROM analytics WHERE event = ? AND session_id = ? ORDER BY id",
            arrayOf(event, sessionId)
        ).use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                TWXAnalytics().apply {
                    id = cursor.getLong(0)
                    this.event = cursor.getString(1)
                    json = cursor.getString(2)
                    this.sessionId = cursor.getString(3)
                }
            }
        }

    fun deleteBySessionId(sessionId: String) {
        database.writableDatabase.delete("analytics", "session_id = ?", arrayOf(sessionId))
    }

    fun clearSessionId(sessionId: String) {
        val values = ContentValues()
        values.putNull("session_id")
        // Puts a batch back: its rows become pending again and join the next claim.
        database.writableDatabase.update("analytics", values, "session_id = ?", arrayOf(sessionId))
    }
}
