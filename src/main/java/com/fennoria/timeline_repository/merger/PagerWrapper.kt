package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData

/**
 * The per-pager-kind hooks MergerDelegate needs: the id of a fetched item, the pager that loads
 * the items older than an id (null = no pager), a log label for a pager, and the list row of an
 * item.
 */
interface PagerWrapper<T> {
    fun getIdFromStatus(status: T): Long
    fun makePager(id: Long): ListData?
    fun makePagerIdForLog(pagerListData: ListData): String
    fun toRealListData(it: T): ListData
}
