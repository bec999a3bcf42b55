/*
 * Runs a search query over the network and merges its results into the search timeline fragment's
 * list. fetchAsync copies the current status list and passes that copy and the query to a
 * SearchRepository inside FragmentCoroutineUtil.networkLoading. With the returned result it stops
 * the refresh spinner and reads the scroll state. MergedDataReflector then merges the old and new
 * items, after which the follow-up UI and view-model events are sent.
 */
package com.fennoria.pf_search_timeline_fragment_impl.usecase

import androidx.lifecycle.viewModelScope

import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.repository.SearchRepository

import twitter4j.Query

import java.util.LinkedList

/**
 * The view models and logger are read from the fragment once, at construction, and are then reused
 * for each fetch.
 */
class SearchFetcher(
    private val f: SearchTimelineFragment,
    private val scrollPosAfterFetch: ScrollPosAfterFetch
) {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    private val viewModel = f.viewModel
    private val mainActivityViewModel = f.mainActivityViewModel
    private val logger = f.logger

    // 検索を実行する（非同期処理）
    suspend fun fetchAsync(query: Query) {
        // The status list is copied before fetching, so the repository and the reflector compare
        // new results against the list as it stood when the fetch began.
        try {
            // 新旧結果マージ処理準備
            val oldStatusList = LinkedList(f.viewModel.mStatusList)

            // 通信してタイムラインを取得する
            val result = FragmentCoroutineUtil.networkLoading(f) {
                // A new repository is built for each fetch, tied to the pager view model's scope
                // and its last-request delegate.
                val searchRepository = SearchRepository(
                    logger,
                    pagerFragmentViewModel.lastTwitterRequestDelegate,
                    pagerFragmentViewModel.viewModelScope
                )
                searchRepository.fetchAsync(
                    paneInfo = pagerFragmentViewModel.paneInfo,
                    tabAccountId = pagerFragmentViewModel.tabAccountIdWIN.accountId,
                    query = query,
                    oldStatusList = oldStatusList,
                    mShowFirstRTOnlyMode = viewModel.mShowFirstRTOnlyMode
                )
            }

            logger.dd("done, start after logic")
            pagerFragmentViewModel.setLastLoadedTime()

            // UI反映処理開始
            f.setSwipeRefreshLayoutRefreshing(false)

            // 現在のスクロール状態を取得する
            val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()
            logger.dd("getScrollInfo[$scrollInfo]")

            // 検索結果をリストに反映する
            val reflector = MergedDataReflector(
                fragment = f,
                scrollPosAfterFetch = scrollPosAfterFetch
            )
            // The scroll state is read just above, before the list changes. The reflector uses it
            // with scrollPosAfterFetch to place the view.
            reflector.reflectMergedDataToList(result, oldStatusList, scrollInfo)

            f.updateSearchSaveDeleteButton()

            // 未読件数を更新する
            mainActivityViewModel.unreadCountUpdated.call()

            // 選択状態にする
            f.mRecyclerViewPresenter.requestFocus()

            // 補完対象ステータスID群を通知する
            val newTweets = result.newTweets
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(newTweets)

            // ホームの場合は時間が経過していれば新着リプライの取得を開始する
            if (mainActivityViewModel.isHome()) {
                pagerFragmentViewModel.startNewReplyTopDataLoaderIfTimeHasElapsed(
                    mainActivityViewModel, f.requireContext()
                )
            }
        } catch (e: Throwable) {
            // A failure from the network call or from any UI step ends here and does not propagate
            // to the caller.
            FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
        }
    }

}
