/*
 * Starts loading the next page for a classic paging row in the timeline list. ScrollPosChooser
 * first picks a pager selection, sometimes through a dialog, and a null result means the load is
 * cancelled. If a selection comes back, the row is marked as loading and redrawn. Then data.paging
 * and the selection go to a fetcher chosen by the fragment's pane type.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.Context
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.PagerType
import com.fennoria.timeline_fragment_impl.timeline.fetcher.ClassicTwitterFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.HomeTimelineClassicFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.LikeFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.UserTweetsFetcher
import com.fennoria.timeline_fragment_impl.timeline.presenter.ScrollPosChooser

internal suspend fun TimelineFragment.startClassicPager(
    context: Context,
    gapRequest: Boolean,
    pagerType: PagerType,
    forceShowGapPositionDialog: Boolean,
    data: PagingListData,
    position: Int,
) {
    val scrollPosChooser = ScrollPosChooser(context)
    val pagerSelect = scrollPosChooser.getOrSelectByDialog(gapRequest, pagerType, forceShowGapPositionDialog)
    // A null selection means the choice was cancelled. Returning here, before pagerLoading is set,
    // leaves the row exactly as it was.
    if (pagerSelect == null) {
        logger.dd("cancel")
        return
    }

    // The flag is set before notifyPagerItemChanged, so the redrawn row at position already shows
    // its loading state when the fetch starts.
    data.pagerLoading = true
    notifyPagerItemChanged(position)

    // Likes, user tweets and the home timeline each have their own fetcher, and every other pane
    // type uses ClassicTwitterFetcher.
    when (paneType) {
        PaneType.TW_LIKE -> {
            LikeFetcher(fragment = this).fetchAsync(data.paging, pagerSelect)
        }
        PaneType.TW_USER_TWEET -> {
            UserTweetsFetcher(fragment = this).fetchAsync(data.paging, pagerSelect)
        }
        PaneType.TW_HOME_TIMELINE -> {
            HomeTimelineClassicFetcher(fragment = this).fetchAsync(data.paging, pagerSelect)
        }
        else -> {
            ClassicTwitterFetcher(fragment = this).fetchAsync(data.paging, pagerSelect)
        }
    }
}
