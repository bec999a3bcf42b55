/*
 * Picks the favorites request by what the pane names and pages it with the caller's Paging.
 * SimpleFetcherDelegate runs the request, and ClassicPagingTweetsMerger merges the page into the
 * list using that same Paging.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import twitter4j.Paging

/**
 * Pages of the likes of the pane's user, or of the tab account when the pane names nobody.
 */
class LikeFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(paging: Paging, pagerSelect: ScrollPosAfterFetch) {
        val param = fragment.paneInfo.param
        SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.PAGER, "getFavorites", { twitter ->
                val screenName = param.screenName
                // A set userId wins over screenName, and -1 marks no userId. With neither set, the
                // favorites of the account that the Twitter instance was made for are read.
                when {
                    param.userId != -1L -> twitter.getFavorites(param.userId, paging)
                    screenName != null -> twitter.getFavorites(screenName.rawValue, paging)
                    else -> twitter.getFavorites(paging)
                }
            }
        ) { list, statuses -> ClassicPagingTweetsMerger(fragment.logger).merge(list, paging, statuses) }
    }
}
