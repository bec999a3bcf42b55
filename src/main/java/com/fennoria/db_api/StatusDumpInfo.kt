package com.fennoria.db_api

/**
 * The id and raw JSON of one fetched status, saved in a batch.
 */
data class StatusDumpInfo(val statusId: Long, val json: String)
