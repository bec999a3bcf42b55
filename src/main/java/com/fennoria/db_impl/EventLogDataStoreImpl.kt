package com.fennoria.db_impl

import android.content.ContentValues
import android.content.Context

import com.fennoria.db_api.EventLogDataStore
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
        val border = System.currentTimeMillis() - KEEP_DAYS * 24 * 60 * 60 * 1000L
        return MyDatabaseUtil.transactionWithDBAccessCount(context, logger) { db ->
            db.delete("event_log", "created_at<?", arrayOf(border.toString()))
        } ?: 0
    }

    companion object {
        private const val KEEP_DAYS = 7
    }
}
