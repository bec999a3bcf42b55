/*
 * Merges a page of Mastodon notifications into the displayed list through MergerDelegate, in the
 * same way the Twitter merger does, but keyed on MstPager entries. Only result.part is merged; the
 * PagerWrapper turns notification ids into the next pager and each Notification into an
 * MstNotificationListData.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstNotificationListData
import com.fennoria.db_api.listdata.MstPagerListData
import com.fennoria.domain.MstPager
import com.fennoria.shared_core.util.getGuessPagerType
import jp.quasatro.util.MyLogger
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Notification
import java.util.LinkedList

class MastodonPagerNotificationMerger(
    private val logger: MyLogger
) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: MstPager,
        result: Pageable<Notification>
    ): MergeResult<Notification> {
        val newList = result.part
        @Suppress("UNCHECKED_CAST")
        return MergerDelegate<Notification>(logger, statusList, ListData.Type.MST_NOTIFICATION).let { delegate ->
            val foundAt = statusList.indexOfFirst { it is MstPagerListData && it.pager == pager }
            delegate.mergeTweets(
                delegate.toUsedPagerType(pager.getGuessPagerType(), foundAt),
                newList,
                foundAt,
                object : PagerWrapper<Notification> {
                    override fun getIdFromStatus(status: Notification) = status.id
                    override fun makePager(id: Long): ListData {
                        // The next pager reads below this id with no since_id; no limit is passed,
                        // so Range's default page size applies rather than the current pager's.
                        val range = Range(id, null)
                        val newPager = MstPager(range)
                        return MstPagerListData(newPager)
                    }

                    override fun makePagerIdForLog(pagerListData: ListData) =
                        "maxId[${(pagerListData as MstPagerListData).pager.range.maxId}]"

                    override fun toRealListData(it: Notification) = MstNotificationListData(it)
                })
        }
    }
}
