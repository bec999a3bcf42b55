/*
 * Builds a v1.1 Paging from a ModernPager for the home timeline request and merges the answer with
 * ModernPagingTweetsMerger through SimpleFetcherDelegate. After a successful merge, it starts the
 * reply and DM checks through startTopDataLoaders.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ModernPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.ModernPagingTweetsMerger
import twitter4j.Paging

/**
 * Pages of the home timeline kept with the modern pager: until_id is exclusive, so it becomes
 * max_id - 1 of the timeline request.
 */
class HomeTimelineModernFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(pager: ModernPager, pagerSelect: ScrollPosAfterFetch) {
        val paging = Paging(1, pager.maxResults)
        // A value of -1 means no bound. An untilId of 1000 asks for max_id 999, so tweet 1000
        // itself is left out.
        if (pager.untilId != -1L) paging.maxId = pager.untilId - 1
        if (pager.sinceId != -1L) paging.sinceId = pager.sinceId
        val result = SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.PAGER, "getHomeTimeline", { twitter -> twitter.getHomeTimeline(paging) }
        ) { list, statuses -> ModernPagingTweetsMerger(fragment.logger).merge(list, pager, statuses) }
        // A null result means the fetch failed and its error was already shown, so no loaders
        // start.
        if (result != null) startTopDataLoaders(fragment)
    }
}
