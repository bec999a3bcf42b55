/*
 * Finds the index in a status list where reading should resume, given the id of the last read
 * status.
 */
package com.fennoria.timeline_fragment_impl.util

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import jp.quasatro.util.MyLogger
import java.util.LinkedList

object RestorePositionDetector {
    fun findRestorePosition(
        statusList: LinkedList<ListData>,
        readStatusId: Long,
        logger: MyLogger
    ): Int {
        if (readStatusId == 0L) {
            logger.dd("「固定ツイート」が保存されているとみなし、既読位置として 0 を返す")
            return 0
        }
        // 「固定ツイート」の場合は読み飛ばし
        val index = statusList.indexOfFirst {
            // A pinned row with the same id is skipped, so the regular copy of that status is
            // matched. -1 is returned when no row qualifies.
            it.id == readStatusId && (it !is StatusListData || !it.pinnedTweet)
        }
        logger.dd("index[$index], list[${statusList.size}], target[$readStatusId]")
        return index
    }
}
