package com.fennoria.timeline_fragment_impl.timeline.fetcher

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_repository.merger.ClassicPagingTweetsMerger
import twitter4j.Paging

/**
 * Pages of the home timeline (v1.1); a successful load also starts the reply and DM checks.
 */
class HomeTimelineClassicFetcher(private val fragment: TimelineFragment) {

    suspend fun fetchAsync(paging: Paging, pagerSelect: ScrollPosAfterFetch) {
        val result = SimpleFetcherDelegate(fragment).fetchStatusesAsync(
            pagerSelect, ListData.Type.PAGER, "getHomeTimeline", { twitter -> twitter.getHomeTimeline(paging) }
        ) { list, statuses -> ClassicPagingTweetsMerger(fragment.logger).merge(list, paging, statuses) }
        if (result != null) startTopDataLoaders(fragment)
    }
}

/**
 * The reply and DM loaders run only in the home edition, each once its interval has passed.
 */
internal fun startTopDataLoaders(fragment: TimelineFragment) {
    val context = fragment.context ?: return
    if (fragment.mainActivityViewModel.isHome) {
        fragment.pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(fragment.mainActivityViewModel, context)
        fragment.pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(fragment.mainActivityViewModel, context)
    }
}
