package com.fennoria.timeline_fragment_impl.timeline.repository

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.AccountId
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TabKey
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_repository.repository.TwitterRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Paging
import twitter4j.Status

/**
 * Pages a user's tweets, newest first, until the target tweet (sinceId) turns up or the pages run
 * out. maxId starts the paging below it when it is above sinceId; otherwise the search starts at
 * the newest tweet.
 */
class SearchAroundTweetsRepository(
    private val logger: MyLogger,
    private val onProgress: suspend (max: Int, progress: Int) -> Unit,
    private val accountId: AccountId,
    private val pagerFragmentViewModel: PagerFragmentViewModelImpl,
    private val sinceId: Long,
    private val maxId: Long,
) : KoinComponent {
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    var searchedCount = 0
        private set
    var mLastStatus: Status? = null
        private set
    var found = false
        private set

    /**
     * True once the search has run to its end, found or not; found tells which. The statuses read
     * are kept in the raw data store, and as the rows of the user's tweets page, which the page
     * around the tweet loads again.
     */
    suspend fun searchAsync(screenName: ScreenName): Boolean {
        val twitter = Twitter4JUtil.getTwitterInstance(accountId)
        val saver = TwitterRepository(logger, pagerFragmentViewModel.viewModelScope)
        val tabId = tabDataStore.getTabIdOrCreate(pagerFragmentViewModel.tabAccountIdWIN, TabKey.makeMytweetTabKey(screenName))
        var nextMaxId = if (maxId > sinceId) maxId else -1L
        for (page in 0 until MAX_PAGES) {
            yield()
            val paging = Paging(1, PAGE_SIZE)
            if (nextMaxId > 0) paging.maxId = nextMaxId
            val list = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/statuses/user_timeline", "getUserTimeline") {
                twitter.getUserTimeline(screenName.screenName, paging)
            }
            // max_id is inclusive: the boundary tweet of the previous page comes again.
            val newStatuses = list.filter { it.id != nextMaxId }
            logger.dd("page[$page] loaded[${newStatuses.size}]")
            if (newStatuses.isEmpty()) break

            saver.saveStatusesAsync(newStatuses)
            tabDataStore.saveStatusRecords(tabId, newStatuses.map { it.id })
            searchedCount += newStatuses.size
            mLastStatus = newStatuses.last()
            onProgress(MAX_PAGES * PAGE_SIZE, searchedCount)

            if (newStatuses.any { it.id == sinceId }) {
                found = true
                break
            }
            // Older than the target: it is not in this timeline (deleted or hidden).
            if (newStatuses.last().id < sinceId) break
            nextMaxId = newStatuses.last().id
        }
        logger.dd("searched[$searchedCount], found[$found]")
        return true
    }

    companion object {
        private const val PAGE_SIZE = 200
        // Twitter serves about 3200 of a user's latest tweets.
        private const val MAX_PAGES = 16
    }
}
