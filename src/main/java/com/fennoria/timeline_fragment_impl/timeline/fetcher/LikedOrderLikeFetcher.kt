package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.TokenPagingTweetsMerger
import twitter4j.Paging
import twitter4j.PaginationToken

/**
 * Likes in the order they were liked. The favorites list is in that order, so the token holds the
 * number of the next page of it; a short page ends the paging.
 */
class LikedOrderLikeFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(nextToken: PaginationToken?, count: Int, pagerSelect: ScrollPosAfterFetch) {
        val param = fragment.paneInfo.param
        val page = nextToken?.value?.toIntOrNull() ?: 1
        val paging = Paging(page, count)
        SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.TOKEN_PAGER, "getFavorites", { twitter ->
                if (param.userId != -1L) twitter.getFavorites(param.userId, paging) else twitter.getFavorites(paging)
            }
        ) { list, statuses ->
            val nextNextToken = if (statuses.size >= count) PaginationToken("${page + 1}") else null
            TokenPagingTweetsMerger(fragment.logger).merge(list, nextToken, statuses, nextNextToken)
        }
    }
}
