/*
 * Stores app event logs in the event_log table. add inserts one row, loadAll reads the rows back
 * newest first, and deleteOldRecords and delete remove rows. Writes go through MyDatabaseUtil
 * transactions and reads through its readable database. A database failure yields 0 or an empty
 * list rather than an exception.
 */
package com.fennoria.db_impl

import android.content.ContentValues
import android.content.Context

import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog

import jp.quasatro.util.MyLogger

class EventLogDataStoreImpl(
    private val context: Context,
    private val logger: MyLogger,
) : EventLogDataStore {

    /**
     * The id is left to SQLite.
     */
    override fun add(eventLog: EventLog) {
        val values = ContentValues()
        values.put("level", eventLog.level)
        values.put("account_id", eventLog.accountId.value)
        values.put("type", eventLog.type.rawValue)
        values.put("message", eventLog.message)
        values.put("count", eventLog.count)
        values.put("url", eventLog.url)
        values.put("created_at", eventLog.createdAt)
        values.put("elapsed_time", eventLog.elapsedTime)
        MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.insertOrThrow("event_log", null, values)
        }
    }

    /**
     * Deletes the logs older than KEEP_DAYS.
     */
    override fun deleteOldRecords(): Int {
        // 7*24*60*60 is 604800; multiplied by 1000L it gives 604,800,000 ms as a Long. Rows with
        // created_at below the border are deleted.
        val border = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60 * 1000L
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("event_log", "created_at<?", arrayOf(border.toString()))
        } ?: 0
    }

    override fun loadAll(): List<EventLog> {
        // Sorted by created_at and then id, both descending, so logs with the same timestamp come
        // with the higher id first.
        return MyDatabaseUtil.executeWithReadableDatabase(context, logger) { db ->
            db.query(
                "event_log", arrayOf("id", "level", "account_id", "type", "message", "count", "url", "created_at", "elapsed_time"),
                null, null, null, null, "created_at DESC, id DESC"
            ).use { c ->
                val list = ArrayList<EventLog>(c.count)
                while (c.moveToNext()) {
                    // a type no longer known is left out
                    val type = EventLog.EventType.values().firstOrNull { it.rawValue == c.getInt(3) } ?: continue
                    // Columns are read by their index in the projection above; a null elapsed_time
                    // becomes 0.
                    list.add(EventLog(c.getLong(0), c.getInt(1), AccountId(c.getLong(2)), type, c.getString(4), c.getInt(5), c.getString(6), c.getLong(7), if (c.isNull(8)) 0L else c.getLong(8)))
                }
                list
            }
        } ?: emptyList()
    }

    override fun delete(ids: List<Long>): Int {
        // Each id is its own DELETE, and all of them run in one transaction. The sum counts rows
        // actually removed, so an unknown or repeated id adds 0. The result is 0 when the
        // transaction fails.
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            ids.sumOf { db.delete("event_log", "id=?", arrayOf(it.toString())) }
        } ?: 0
    }

    companion object {
        private const val KEEP_DAYS = 7
    }
}
