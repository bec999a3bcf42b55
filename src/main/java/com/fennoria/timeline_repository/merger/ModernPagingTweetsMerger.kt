/*
 * Merges a page fetched with a ModernPager into the timeline through MergerDelegate. The requested
 * pager is found by equality on its ModernPager. Each new pager repeats the request's maxResults
 * with untilId set to the id of the status it follows, so the next fetch continues below that
 * status.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ModernPagingListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.ModernPager
import com.fennoria.shared_core.util.getGuessPagerType
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Status

class ModernPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: ModernPager,
        newList: List<Status>
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.STATUS)

        // 要求したページャの位置を探す（見つからなければ -1）
        val requestPagerIndex = statusList.indexOfFirst {
            (it as? ModernPagingListData)?.pager == pager
        }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(pager.getGuessPagerType(), requestPagerIndex),
            newList,
            requestPagerIndex,
            object : PagerWrapper<Status> {
                override fun getIdFromStatus(status: Status) = status.id

                override fun makePager(id: Long): ListData? {
                    // makePager never returns null here, so every path that reaches it adds a
                    // pager.
                    return ModernPagingListData(ModernPager(pager.maxResults, untilId = id))
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    // The cast holds because makePager above only builds ModernPagingListData.
                    return "untilId[${(pagerListData as ModernPagingListData).pager.untilId}]"
                }

                override fun toRealListData(it: Status): ListData {
                    return StatusListData(it)
                }
            }
        )
    }
}
