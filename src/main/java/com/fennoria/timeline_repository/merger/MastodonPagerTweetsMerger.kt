/*
 * Merges a page of Mastodon statuses into the displayed list through MergerDelegate, with extra
 * rules for pinned-toot panes. The PagerWrapper builds the next pager from the given id or, for
 * keep-order panes, from the answer's Link header, and wraps each Status as MstStatusListData.
 * Pinned-toot panes get no next pager, have every item flagged as pinned, and after the merge get
 * a single label row when the list ended up empty.
 */
package com.fennoria.timeline_repository.merger

import android.content.Context
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstPagerListData
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.db_api.listdata.SimpleLabelListData
import com.fennoria.domain.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.getGuessPagerType
import com.fennoria.timeline_repository.R
import jp.quasatro.util.MyLogger
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import java.util.LinkedList

class MastodonPagerTweetsMerger(
    private val logger: MyLogger
) {
    fun merge(
        statusList: LinkedList<ListData>,
        pager: MstPager,
        result: Pageable<Status>,
        paneInfo: PaneInfo,
        context: Context
    ) : MergeResult<Status> {
        val newList = result.part
        return MergerDelegate<Status>(logger, statusList, ListData.Type.MST_STATUS).let { delegate ->
            val foundAt = statusList.indexOfFirst { it is MstPagerListData && it.pager == pager }
            delegate.mergeTweets(
                delegate.toUsedPagerType(pager.getGuessPagerType(), foundAt),
                newList,
                foundAt,
                object : PagerWrapper<Status> {
                    override fun getIdFromStatus(status: Status) = status.id
                    override fun makePager(id: Long): ListData? {
                        return when (paneInfo.type) {
                            PaneType.MST_USER_PINNED_TOOTS -> {
                                // 最新のピン留めのみ表示する
                                null
                            }
                            else -> {
                                // The next page reads below id and keeps the current pager's page
                                // size. Favourites and bookmarks are paged by the ids of the
                                // marks, which the answer's Link header gives, not by toot ids.
                                val range = Range(if (paneInfo.isKeepOrder) result.link?.maxId ?: id else id, null, pager.range.limit)
                                val newPager = MstPager(range)
                                MstPagerListData(newPager)
                            }
                        }
                    }

                    override fun makePagerIdForLog(pagerListData: ListData) =
                        "maxId[${(pagerListData as MstPagerListData).pager.range.maxId}]"

                    override fun toRealListData(it: Status): ListData {
                        val data = MstStatusListData(it)
                        when (paneInfo.type) {
                            PaneType.MST_USER_PINNED_TOOTS -> {
                                // Set on every item from a pinned-toot pane; other pane types
                                // leave the flag untouched.
                                data.pinnedToot = true
                            }
                            else -> {}
                        }
                        return data
                    }
                })
        }.also {
            // Runs after mergeTweets returns, so the empty check sees statusList as the delegate
            // left it; the label uses -1L as its id.
            when (paneInfo.type) {
                PaneType.MST_USER_PINNED_TOOTS -> {
                    // ピン留めがなければその旨のラベルを表示する
                    if (statusList.isEmpty()) {
                        statusList.add(
                            SimpleLabelListData(
                                context.getString(
                                    R.string.no_pinned_toots
                                ), -1L)
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
