/*
 * Loads one page of bookmarked tweets for the bookmark pane and shows it in the list. The paging
 * token and page size come from the caller, and the repository request runs inside
 * SimpleFetcherDelegate, which supplies the target list data. The new tweets are then sent to the
 * view model as complement IDs, and on the home screen the reply and DM loaders are offered a
 * start.
 */
package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.OAuth2Presenter
import com.fennoria.timeline_repository.repository.BookmarkTweetsRepository
import kotlin.coroutines.cancellation.CancellationException

// ブックマーク取得処理クラス
class BookmarkFetcher(private val fragment: TimelineFragment) {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel
    /**
     * This is read once when the fetcher is built, so this instance never sees a later replacement
     * of the view model's paneInfo.
     */
    private val mPaneInfo: PaneInfo = pagerFragmentViewModel.paneInfo

    /**
     * ブックマークを取得して一覧に反映する
     */
    suspend fun fetchAsync(nextToken: String?, maxResults: Int, fetch: ScrollPosAfterFetch) {
        // The check sits outside the try, so the IllegalStateException reaches the caller instead
        // of becoming an error toast.
        if (pagerFragmentViewModel.paneType != PaneType.TW_BOOKMARK) {
            throw IllegalStateException("illegal pane type: " + pagerFragmentViewModel.paneType)
        }
        // The page size is capped at 100 before the request, so 200 becomes 100 and 50 stays 50.
        // The list type TOKEN_PAGER matches the nextToken paging.
        try {
            // 取得して表示
            val simpleFetcherDelegateResult = SimpleFetcherDelegate(fragment).fetchAsync(
                fetch,
                ListData.Type.TOKEN_PAGER
            ) { list ->
                BookmarkTweetsRepository(
                    pagerFragmentViewModel.logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope,
                ).fetchAsync(
                    paneInfo = mPaneInfo,
                    maxResults = maxResults.coerceAtMost(100),
                    nextToken = nextToken,
                    accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    targetListData = list,
                )
            }
            val newTweets = simpleFetcherDelegateResult.newTweets

            // ReplyLoader対象設定
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(newTweets)

            // ReplyLoader/DMLoaderを開始する
            if (fragment.mainActivityViewModel.isHome) {
                // The reply loader is started first and then the DM loader, and only when the main
                // activity is in home mode.
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    fragment.mainActivityViewModel,
                    fragment.requireContext()
                )
                pagerFragmentViewModel.startNewDMTopDataLoaderIfTimeHasElapsed(
                    fragment.mainActivityViewModel,
                    fragment.requireContext()
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being
            // reported to the user as a fetch error.
            throw e
        } catch (e: Throwable) {
            // Any other failure, including auth errors, ends here as a reauth dialog or error toast and
            // is not rethrown.
            OAuth2Presenter(fragment).showReauthOAuth2ConfirmDialogOrCommonErrorMessageToast(e)
        }
    }
}
