/*
 * Writes a debug dump of a timeline list and, optionally, a batch of new Twitter statuses to the
 * logger. A non-null list marks the call as the before-merge dump and adds the new batch at the
 * end; null marks the after-merge dump with the current list only.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ModernPagingListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.QueryListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.getGuessPagerType
import com.fennoria.shared_core.util.headingText
import jp.quasatro.util.MyLogger
import twitter4j.Status
import java.util.LinkedList

object MergeUtil {

    fun dump(statusList: LinkedList<ListData>, list: List<Status>?, logger: MyLogger) {
        if (list != null) {
            logger.dd("===== BEFORE =====")
            logger.dd("status: ${statusList.size}, new[${list.size}]")
        } else {
            logger.dd("===== AFTER =====")
            logger.dd("status: ${statusList.size}")
        }
        // Each row shows index, type and id; the first matching branch adds the status heading for
        // statuses, or the guessed pager type and the pager itself for the three paging kinds.
        statusList.forEachIndexed { index, listData ->
            val text = when (listData) {
                is StatusListData -> {
                    // status may be null here, and the ?. call then prints null in the brackets.
                    val status = listData.status
                    "$index: ${listData.type} (${listData.id}) [${status?.headingText()}]"
                }
                is PagingListData -> {
                    "$index: ${listData.type} (${listData.id}) [${listData.paging.getGuessPagerType()}] [${listData.paging}]"
                }
                is ModernPagingListData -> {
                    "$index: ${listData.type} (${listData.id}) [${listData.pager.getGuessPagerType()}] [${listData.pager}]"
                }
                is QueryListData -> {
                    "$index: ${listData.type} (${listData.id}) [${listData.query.getGuessPagerType()}] [${listData.query}]"
                }
                else -> {
                    "$index: ${listData.type} (${listData.id}) "
                }
            }
            logger.dd(text)
        }
        if (list != null) {
            logger.dd("----- NEW DATA -----")
            list.forEachIndexed { index, status ->
                logger.dd("$index:  (${status.id}) [${status.headingText()}]")
            }
        }
    }
}
