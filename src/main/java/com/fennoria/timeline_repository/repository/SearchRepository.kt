package com.fennoria.timeline_repository.repository

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.merger.SearchDataMerger
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Query
import twitter4j.Status

/**
 * One page of a tweet search, merged into the given list.
 */
class SearchRepository(
    private val logger: MyLogger,
    private val lastTwitterRequestDelegate: LastTwitterRequestDelegate,
    private val scope: CoroutineScope,
) {
    /**
     * Searches with query, keeps the raw JSON of the found statuses and merges them into
     * sinceIdList (changed in place). With showFirstRTOnlyMode, a retweet of a tweet that the list
     * already shows (as itself or as an earlier retweet) is left out.
     */
    suspend fun fetchAsync(
        paneInfo: PaneInfo,
        accountId: AccountId,
        query: Query,
        sinceIdList: LinkedList<ListData>,
        showFirstRTOnlyMode: Boolean,
    ): MergeResult<Status> {
        logger.dd("pane[${paneInfo.type}], query[$query]")
        val result = withContext(Dispatchers.IO) {
            val twitter = Twitter4JUtil.getTwitterInstance(accountId)
            val found = lastTwitterRequestDelegate.withProfile("/search/tweets", "search") {
                twitter.search(query)
            }
            TwitterRepository(logger, scope).saveStatusesAsync(found.tweets)
            found
        }
        logger.dd("found[${result.tweets.size}], next[${result.hasNext()}]")

        val newList = if (showFirstRTOnlyMode) filterFirstRTOnly(sinceIdList, result.tweets) else result.tweets
        return SearchDataMerger(logger).merge(sinceIdList, query, newList, result.nextQuery())
    }

    private fun filterFirstRTOnly(statusList: List<ListData>, newList: List<Status>): List<Status> {
        // The tweets the list shows, a retweet row counting as its original.
        val shownIds = statusList.mapNotNullTo(HashSet()) { listData ->
            (listData as? StatusListData)?.status?.let { it.retweetedStatus?.id ?: it.id }
        }
        // Oldest first, so the first retweet of a tweet is the one kept.
        return newList.reversed().filter { status ->
            val originalId = status.retweetedStatus?.id ?: status.id
            shownIds.add(originalId) || status.retweetedStatus == null
        }.reversed()
    }
}
