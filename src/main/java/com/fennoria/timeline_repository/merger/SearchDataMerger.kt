/*
 * Merges search results into the timeline through MergerDelegate, with the requested page found by
 * equality on its Query. On an initial or following load it first drops results older than the
 * current top status. After an initial or previous load with no next query, it adds an
 * OPEN_OFFICIAL_APP button entry. New pagers carry the next query as given and ignore the status
 * id passed in, so a null next query means no pager.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.QueryListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.shared_core.util.getGuessPagerType
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Query
import twitter4j.Status

class SearchDataMerger(private val logger: MyLogger) {
    /**
     * Compares against the first STATUS entry, the list's top status; a list with no statuses
     * returns newList unchanged. Example: top id 100 and new ids 120, 100, 90 keep 120 and 100,
     * and 100 is later skipped as a duplicate by the delegate.
     */
    private fun filterOldTweets(statusList: LinkedList<ListData>, newList: List<Status>): List<Status> {
        val currentFirst = statusList.firstOrNull {listData ->
            listData.type == ListData.Type.STATUS
        } ?: return newList

        val originalSize = newList.size
        val filteredNewList = newList.filter { status ->
            if (status.id < currentFirst.id) {
                logger.dd("先頭のツイートより古いので削除する[${status.id}][${status.text}]")
                false
            } else {
                true
            }
        }
        val removed = originalSize - filteredNewList.size
        logger.dd("削除結果: ${filteredNewList.size}, removed[${removed}]")
        return filteredNewList
    }

    fun merge(
        statusList: LinkedList<ListData>,
        query: Query,
        newList: List<Status>,
        nextQuery: Query?,
    ): MergeResult<Status> {
        val delegate = MergerDelegate<Status>(logger, statusList, ListData.Type.STATUS)

        // 要求したページャの位置を探す（見つからなければ -1）
        val requestPagerIndex = statusList.indexOfFirst {
            (it as? QueryListData)?.query == query
        }

        val usedPagerType = delegate.toUsedPagerType(query.getGuessPagerType(), requestPagerIndex)

        // If this is an initial request, remove old tweets (tweets older than current tweets)
        val filterOldTweets = if (usedPagerType == UsedPagerType.InitialOrFollowing) {
            filterOldTweets(statusList, newList)
        } else {
            newList
        }

        val mergeResult = delegate.mergeTweets(
            usedPagerType,
            filterOldTweets,
            requestPagerIndex,
            object : PagerWrapper<Status> {
                override fun getIdFromStatus(status: Status) = status.id

                override fun makePager(id: Long): ListData? {
                    // nextQuery が取得できた場合だけページャを作成する
                    return nextQuery?.let { QueryListData(it) }
                }

                override fun makePagerIdForLog(pagerListData: ListData): String {
                    return "query[${(pagerListData as QueryListData).query}]"
                }

                override fun toRealListData(it: Status): ListData {
                    return StatusListData(it)
                }
            }
        )

        // nextQuery == null は OPEN_OFFICIAL_APP ボタンを表示する
        // ただし初回読み込みで既存項目があれば追加しない
        if (usedPagerType == UsedPagerType.InitialOrFollowing) {
            // statusList is checked after the merge, so it is empty here only if the merge left
            // nothing in it. The button is added after mergeResult was computed, so the returned
            // range does not cover it.
            if (nextQuery == null && statusList.isEmpty()) {
                statusList.add(
                    FunctionButtonListData(
                        FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP
                    )
                )
            }
        } else if (usedPagerType == UsedPagerType.Previous) {
            // A previous load with no next query gets no tail pager, so the button is appended
            // after the merged items; gap loads never get one.
            if (nextQuery == null) {
                statusList.add(
                    FunctionButtonListData(
                        FunctionButtonListData.FunctionButtonType.OPEN_OFFICIAL_APP
                    )
                )
            }
        }

        return mergeResult
    }
}
