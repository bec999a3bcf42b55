package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.TokenPagingTweetsMerger
import twitter4j.PaginationToken
import twitter4j.Query

/**
 * Tweets that quote the pane's status, newest first, found by search. The token holds the max_id
 * of the next page; a short page ends the paging.
 */
class QuotedTweetsOfTweetFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(nextToken: PaginationToken?, count: Int, pagerSelect: ScrollPosAfterFetch) {
        val statusId = fragment.paneInfo.param.statusId
        val query = Query("quoted_tweet_id:$statusId")
        query.count = count
        nextToken?.value?.toLongOrNull()?.let { query.maxId = it }
        SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.TOKEN_PAGER, "search", { twitter -> twitter.search(query).tweets }
        ) { list, statuses ->
            val nextNextToken = if (statuses.size >= count) PaginationToken("${statuses.minOf { it.id } - 1}") else null
            TokenPagingTweetsMerger(fragment.logger).merge(list, nextToken, statuses, nextNextToken)
        }
    }
}
