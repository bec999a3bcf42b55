/*
 * Merges a page of Twitter statuses into the displayed list by handing the work to MergerDelegate.
 * merge finds the pager entry that produced this page, and a PagerWrapper object tells the
 * delegate how to read status ids, build the next max_id pager, log a pager and wrap each Status
 * as a list item.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLogger
import twitter4j.Paging
import twitter4j.Status
import java.util.LinkedList

// Twitter 標準ロジック
class ClassicPagingTweetsMerger(
    private val logger: MyLogger
) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: Paging,
        newList: List<Status>
    ) : MergeResult<Status> {
        @Suppress("UNCHECKED_CAST")
        return MergerDelegate<Status>(logger, statusList, ListData.Type.STATUS).let { delegate ->
            val foundAt = statusList.indexOfFirst { it is PagingListData && it.paging == pager }
            delegate.mergeTweets(
                delegate.toUsedPagerType(pager.getGuessPagerType(), foundAt),
                newList,
                foundAt,
                object : PagerWrapper<Status> {
                    override fun getIdFromStatus(status: Status) = status.id
                    override fun makePager(id: Long): ListData {
                        // Twitter's max_id is inclusive, so the boundary tweet comes back again.
                        // One extra is requested to cover it, for example count 50 becomes 51; a pager
                        // that already has a max_id carries that extra.
                        val newPager = Paging(1, if (pager.maxId > 0) pager.count else pager.count + 1)
                        newPager.maxId = id
                        return PagingListData(newPager)
                    }

                    // Expects a PagingListData; any other type fails the cast with
                    // ClassCastException.
                    override fun makePagerIdForLog(pagerListData: ListData) = "maxId[${(pagerListData as PagingListData).paging.maxId}]"
                    override fun toRealListData(it: Status) = StatusListData(it)
                })
        }
    }
}
