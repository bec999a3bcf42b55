/*
 * Starts loading a page for a modern paging row. It follows the same steps as the classic pager:
 * pick a selection or cancel, mark the row as loading and redraw it, then fetch. Here the pager
 * type is fixed, and only the home timeline pane starts a fetch with data.pager.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.Context
import com.fennoria.db_api.listdata.ModernPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.PagerType
import com.fennoria.timeline_fragment_impl.timeline.fetcher.HomeTimelineModernFetcher
import com.fennoria.timeline_fragment_impl.timeline.presenter.ScrollPosChooser

internal suspend fun TimelineFragment.startModernPager(
    context: Context,
    gapRequest: Boolean,
    forceShowGapPositionDialog: Boolean,
    data: ModernPagingListData,
    position: Int,
) {
    val scrollPosChooser = ScrollPosChooser(context)
    // The pager type is always PreviousOrGap here, while the classic pager takes it from the
    // caller.
    val pagerSelect =
        scrollPosChooser.getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, forceShowGapPositionDialog)
    if (pagerSelect == null) {
        logger.dd("cancel")
        return
    }

    data.pagerLoading = true
    notifyPagerItemChanged(position)

    // Only TW_HOME_TIMELINE starts a fetch, and other panes run no fetch after the flag is set.
    when (paneType) {
        PaneType.TW_HOME_TIMELINE -> {
            HomeTimelineModernFetcher(fragment = this).fetchAsync(data.pager, pagerSelect)
        }
        else -> {
        }
    }
}
