/*
 * Starts loading a page for a row that pages by token. The selection always uses PreviousOrGap and
 * never forces the gap position dialog. For likes, bookmarks and quoted tweets, a fetcher gets the
 * row's nextToken, a page count and the selection. The home timeline fetches nothing and drops the
 * row from the list instead.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.Context
import com.fennoria.db_api.listdata.TokenPagingListData
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.timeline_fragment_impl.timeline.fetcher.BookmarkFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.LikedOrderLikeFetcher
import com.fennoria.timeline_fragment_impl.timeline.fetcher.QuotedTweetsOfTweetFetcher
import com.fennoria.timeline_fragment_impl.timeline.presenter.ScrollPosChooser

internal suspend fun TimelineFragment.startTokenPager(
    context: Context,
    gapRequest: Boolean,
    data: TokenPagingListData,
    position: Int,
) {
    val scrollPosChooser = ScrollPosChooser(context)
    val pagerSelect = scrollPosChooser.getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, false)
    if (pagerSelect == null) {
        logger.dd("cancel")
        return
    }

    data.pagerLoading = true
    notifyPagerItemChanged(position)

    // TPConfig is built on each call with the fragment's logger, and only the bookmark and
    // quoted-tweet branches read its tweetGetCount.
    val tpConfig = TPConfig(logger)

    when (paneType) {
        PaneType.TW_LIKE -> {
            // A gap request asks for 10 items and an ordinary page asks for 30, so gapRequest =
            // true gives nextCount = 10.
            val nextCount = if (gapRequest) 10 else 30
            LikedOrderLikeFetcher(fragment = this).fetchAsync(data.nextToken, nextCount, pagerSelect)
        }
        PaneType.TW_BOOKMARK -> {
            // BookmarkFetcher is passed the token's value, while QuotedTweetsOfTweetFetcher below
            // gets the nextToken object itself.
            BookmarkFetcher(fragment = this).fetchAsync(data.nextToken.value, tpConfig.tweetGetCount, pagerSelect)
        }
        PaneType.TW_QUOTED_TWEETS_OF_TWEET -> {
            QuotedTweetsOfTweetFetcher(fragment = this).fetchAsync(data.nextToken, tpConfig.tweetGetCount, pagerSelect)
        }
        PaneType.TW_HOME_TIMELINE -> {
            // The flag is cleared first, then the row at position is removed and the whole list is
            // notified. Position must still point at this row when the call runs.
            data.pagerLoading = false
            viewModel.mStatusList.removeAt(position)
            viewModel.notifyListDataChanged()
        }
        else -> {
        }
    }
}
