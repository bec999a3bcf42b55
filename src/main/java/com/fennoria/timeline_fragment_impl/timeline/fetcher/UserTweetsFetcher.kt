/*
 * Fetches one page of a user's timeline by screen name through SimpleFetcherDelegate. The page is
 * merged with ClassicPagingTweetsMerger using the same Paging.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import twitter4j.Paging

/**
 * Pages of the tweets of paneInfo.param.screenName, or of the tab account when it is not set.
 */
class UserTweetsFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(paging: Paging, pagerSelect: ScrollPosAfterFetch) {
        // The name is read once before the request, so the whole fetch uses one name, and its
        // rawValue goes to getUserTimeline.
        val screenName = fragment.paneInfo.param.screenName
            ?: fragment.pagerFragmentViewModel.tabAccountScreenNameWIN.screenName
        SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.PAGER, "getUserTimeline", { twitter -> twitter.getUserTimeline(screenName.rawValue, paging) }
        ) { list, statuses -> ClassicPagingTweetsMerger(fragment.logger).merge(list, paging, statuses) }
    }
}
