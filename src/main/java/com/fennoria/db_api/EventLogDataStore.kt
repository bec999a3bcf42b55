package com.fennoria.db_api

import com.fennoria.domain.EventLog

interface EventLogDataStore {
    fun add(eventLog: EventLog)

    /**
     * Returns the number of deleted rows.
     */
    fun deleteOldRecords(): Int

    /**
     * The newest first.
     */
    fun loadAll(): List<EventLog>

    /**
     * Returns the number of deleted rows.
     */
    fun delete(ids: List<Long>): Int
}
