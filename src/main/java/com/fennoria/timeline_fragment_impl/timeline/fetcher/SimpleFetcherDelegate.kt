package com.fennoria.timeline_fragment_impl.timeline.fetcher

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.reflector.MergedDataReflector
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.merger.MergeResult
import com.fennoria.timeline_repository.repository.TwitterRepository
import java.util.LinkedList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.Twitter

/**
 * The fetch flow that every timeline fetcher shares: the block merges into a copy of the list
 * while the toolbar shows loading, then the merged copy replaces the list and the scroll position
 * is set as ScrollPosAfterFetch asks.
 */
class SimpleFetcherDelegate(private val fragment: TimelineFragment) {
    private val pagerFragmentViewModel = fragment.pagerFragmentViewModel

    suspend fun fetchAsync(
        fetch: ScrollPosAfterFetch,
        pagerType: ListData.Type,
        block: suspend (LinkedList<ListData>) -> MergeResult<Status>
    ): MergeResult<Status> {
        val list = LinkedList(fragment.viewModel.mStatusList)
        val result = FragmentCoroutineUtil.networkLoading(fragment, pagerType) {
            withContext(Dispatchers.IO) { block(list).also { saveStatusRecords(it.newTweets) } }
        }
        pagerFragmentViewModel.setLastLoadedTime()
        val scrollInfo = fragment.mRecyclerViewPresenter.getScrollInfo()
        MergedDataReflector(fragment, fetch).reflectMergedDataToList(result, list, scrollInfo)
        return result
    }

    /**
     * Keeps the fetched rows of a page-store tab as its records, so the next start shows them again.
     */
    private fun saveStatusRecords(statuses: List<Status>) {
        if (!fragment.paneInfo.isDBStorableType()) return
        val tabId = pagerFragmentViewModel.getTabIdOrCreate() ?: return
        fragment.tabDataStore.saveStatusRecords(tabId, statuses.map { it.id })
    }

    /**
     * One page from the API of the tab account: the answer's raw JSON is saved, merged by the
     * caller's merger and its tweets are handed to the complementary loader. An error is shown
     * and gives null.
     */
    suspend fun fetchStatusesAsync(
        fetch: ScrollPosAfterFetch,
        pagerType: ListData.Type,
        apiName: String,
        request: (Twitter) -> List<Status>,
        merge: (LinkedList<ListData>, List<Status>) -> MergeResult<Status>
    ): MergeResult<Status>? {
        return try {
            val result = fetchAsync(fetch, pagerType) { list ->
                val twitter = Twitter4JUtil.getTwitterInstance(fragment.tabAccountId)
                val statuses = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/${fragment.paneType}", apiName
                ) { request(twitter) }
                TwitterRepository(fragment.logger, pagerFragmentViewModel.viewModelScope).saveStatusesAsync(statuses)
                merge(list, statuses)
            }
            pagerFragmentViewModel.sendNewComplementTweetIdsEvent(result.newTweets)
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(fragment, e)
            null
        }
    }
}
