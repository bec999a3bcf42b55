/*
 * Runs one search fetch for the search timeline and applies the result to the fragment's list.
 * fetchAsync snapshots the current statuses and asks a SearchRepository for results inside a
 * network-loading wrapper. It then updates the load time, the refresh spinner and the list through
 * MergedDataReflector, followed by the save/delete button, unread count, focus and new-tweet
 * event. On the home tab it may also start the reply loader. Any failure other than cancellation
 * becomes a Twitter error message.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.repository.SearchRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CancellationException
import twitter4j.Query
import twitter4j.Status
import java.util.LinkedList

class SearchFetcher(private val f: SearchTimelineFragment, private val scrollPosAfterFetch: ScrollPosAfterFetch) {
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl = f.pagerFragmentViewModel
    private val viewModel: TimelineFragmentViewModelImpl = f.viewModel
    private val mainActivityViewModel: MainActivityViewModelImpl = f.mainActivityViewModel
    private val logger : MyLogger = f.logger

    suspend fun fetchAsync(query: Query) {
        try {
            // The copy is made so that the repository's since-id list and the list given to the
            // reflector are one snapshot, unaffected by later changes to the view model's list.
            val statusList = LinkedList(f.viewModel.mStatusList)
            val mergedData: MergeResult<Status> = FragmentCoroutineUtil.networkLoading(
                f) {
                SearchRepository(
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                ) .fetchAsync(
                        paneInfo = pagerFragmentViewModel.paneInfo,
                        accountId = pagerFragmentViewModel.tabAccountIdWIN.accountId,
                        query = query,
                        sinceIdList = statusList,
                        showFirstRTOnlyMode = viewModel.mShowFirstRTOnlyMode
                    )
            }
            logger.dd("done, start after logic")
            pagerFragmentViewModel.setLastLoadedTime()
            f.setSwipeRefreshLayoutRefreshing(false)

            // スクロール情報取得
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // リスト更新
            MergedDataReflector(f, scrollPosAfterFetch).reflectMergedDataToList(
                    mergedData = mergedData,
                    currentList = statusList,
                    scrollInfo = scrollInfo
                )
            f.updateSearchSaveDeleteButton()
            mainActivityViewModel.unreadCountUpdated.call()
            f.mRecyclerViewPresenter.requestFocus()
            val newTweets = mergedData.newTweets
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(newTweets)

            // ホームなら時間経過後にリプライ読み込みを起動
            if (mainActivityViewModel.isHome()) {
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    mainActivityViewModel,
                    f.requireContext()
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Without this, the Throwable
            // catch would swallow it and show an error.
            throw e
        } catch (e: Throwable) {
            FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
        }
    }
}
