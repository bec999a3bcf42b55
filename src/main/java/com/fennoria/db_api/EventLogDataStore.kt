package com.fennoria.db_api

import com.fennoria.domain.EventLog

interface EventLogDataStore {
    fun add(eventLog: EventLog)

    /**
     * Returns the number of deleted rows.
     */
    fun deleteOldRecords(): Int
}
