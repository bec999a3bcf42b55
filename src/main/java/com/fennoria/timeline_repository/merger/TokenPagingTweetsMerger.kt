/*
 * Merges a page fetched with a pagination token into the timeline through MergerDelegate. A null
 * request token marks an initial or following load. Otherwise the pager holding that token is
 * looked up, and the delegate picks a gap fill or a tail append. New pagers pair the next token
 * with the id of the status they follow.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.db_api.listdata.TokenPagingListData
import com.fennoria.shared_core.util.PagerType
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.PaginationToken
import twitter4j.Status

class TokenPagingTweetsMerger(private val logger: MyLogger) {
    fun merge(
        statusList: LinkedList<ListData>,
        nextToken: PaginationToken?,
        newList: List<Status>,
        nextNextToken: PaginationToken?
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.STATUS)

        // 要求したページャの位置を探す（見つからなければ -1）
        val requestPagerIndex = if (nextToken == null) {
            -1
        } else {
            // If no pager carries the token, the index is -1, which isGapRequest rejects, so the
            // page is appended at the tail and nothing is removed.
            statusList.indexOfFirst {
                (it as? TokenPagingListData)?.nextToken == nextToken
            }
        }

        return delegate.mergeTweets(
            delegate.toUsedPagerType(
                if (nextToken == null) PagerType.InitialOrFollowing else PagerType.PreviousOrGap,
                requestPagerIndex
            ),
            newList,
            requestPagerIndex,
            object : PagerWrapper<Status> {
                override fun getIdFromStatus(status: Status) = status.id

                override fun makePager(id: Long): ListData? {
                    // nextNextToken が取得できた場合だけページャを作成する
                    return nextNextToken?.let { token -> TokenPagingListData(token, id) }
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "nextToken[${(pagerListData as TokenPagingListData).nextToken}]"
                }

                override fun toRealListData(it: Status): ListData {
                    return StatusListData(it)
                }
            }
        )
    }
}
