/*
 * A plain mutable holder for one analytics row; id stays 0 until the row is read back from the
 * table.
 */
package com.allalin.articlelibrary.data.room.models

/** One buffered analytics event: a row of the analytics table. */
class TWXAnalytics {
    var id: Long = 0
    var event: String? = null
    var json: String? = null
    var sessionId: String? = null
}
