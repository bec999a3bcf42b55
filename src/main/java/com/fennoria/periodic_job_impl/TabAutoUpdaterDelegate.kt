/*
 * startScheduler walks the given account and pane pairs in order. For each tab it takes the newest
 * stored row id as the lower bound, fetches newer tweets through twitter4j according to the pane
 * type, saves the raw tweets and then the tab's rows, and counts what was new. The results stay in
 * this object's counters and maps for the caller to read after startScheduler returns. Nothing
 * here clears them, so a second run adds to the first. A failing tab is logged and recorded, and
 * the loop goes on with the next one.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.util.Log
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.domain.TabId
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_repository.repository.TwitterRepository
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Paging
import twitter4j.Query
import twitter4j.RateLimitStatus
import twitter4j.Status
import twitter4j.Twitter

/**
 * Fetches the tweets newer than each target tab's stored rows, stores them in the tab's page
 * store and keeps per account what was fetched or failed, for the event logs and notifications.
 */
class TabAutoUpdaterDelegate(private val context: Context, private val logger: MyLogger) : KoinComponent {
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    private val eventBus: EventBus by inject()

    /**
     * Counts tabs that got at least one new row, while fetchedTabCount counts every tab whose
     * fetch and saves finished without throwing.
     */
    var updatedTabCount = 0
        private set
    var fetchedTabCount = 0
        private set
    val accountIdToFetchResults = HashMap<AccountIdWIN, MutableList<AutoUpdaterFetchResult>>()
    val accountIdToErrorResults = HashMap<AccountIdWIN, MutableList<AutoUpdaterErrorResult>>()

    /**
     * The newest new tweet of each fetched tab; null when the tab got nothing new.
     */
    val tabIdToLatestTweetMap = HashMap<TabId, Status?>()

    /**
     * Updates the tabs one after another and returns when all are done.
     */
    fun startScheduler(targets: Array<Pair<AccountIdWIN, PaneInfo>>) {
        for ((accountIdWIN, paneInfo) in targets) {
            val title = paneInfo.getDefaultPageTitle(context)
            val startedAt = System.currentTimeMillis()
            try {
                val tabId = tabDataStore.getTabIdOrCreate(accountIdWIN, paneInfo.tabKey)
                // This is the tab's largest stored did, because the list is ordered by did
                // descending and capped at one; an empty tab gives null and fetches the newest
                // page with no lower bound.
                val sinceId = tabDataStore.getTabRecordListOrderByDidDesc(tabId, 1).firstOrNull()?.did
                val twitter = Twitter4JUtil.getTwitterInstance(accountIdWIN.accountId)
                val (statuses, rateLimit) = fetch(twitter, accountIdWIN, paneInfo, sinceId)
                // Raw tweets are saved before the tab rows that refer to them by id.
                rawDataRepository.saveStatuses(TwitterRepository.gatherStatusDumpInfo(statuses), RowType.STATUS)
                val insertedCount = tabDataStore.saveStatusRecords(tabId, statuses.map { it.id })
                fetchedTabCount++
                if (insertedCount >= 1) updatedTabCount++
                if (insertedCount >= 1) tabIdToLatestTweetMap[tabId] = statuses.maxByOrNull { it.id }
                // Counting is skipped when nothing was inserted; otherwise the fetched tweets are
                // passed newest first, together with insertedCount.
                val notifiableCount = if (insertedCount == 0) 0 else NotificationTargetChecker(logger).getNotifiableTweetsCount(
                    LinkedList<ListData>(statuses.sortedByDescending { it.id }.map { StatusListData(it) }), accountIdWIN, insertedCount, false
                )
                val elapsed = System.currentTimeMillis() - startedAt
                // Results are grouped per account; the rate limit shows as remaining/limit, such
                // as 148/180, or as an empty string when the response had none.
                accountIdToFetchResults.getOrPut(accountIdWIN) { mutableListOf() }.add(
                    AutoUpdaterFetchResult(
                        accountIdWIN, title, tabId, insertedCount, notifiableCount,
                        rateLimit?.let { "${it.remaining}/${it.limit}" } ?: "", startedAt, elapsed, startedAt
                    )
                )
                logger.dd("[$title] fetched[${statuses.size}] inserted[$insertedCount]")
            } catch (e: Exception) {
                logger.ee(e)
                accountIdToErrorResults.getOrPut(accountIdWIN) { mutableListOf() }.add(
                    AutoUpdaterErrorResult(
                        accountIdWIN, title, e.message ?: e.toString(), Log.getStackTraceString(e),
                        System.currentTimeMillis() - startedAt
                    )
                )
            }
        }
    }

    private fun fetch(twitter: Twitter, accountIdWIN: AccountIdWIN, paneInfo: PaneInfo, sinceId: Long?): Pair<List<Status>, RateLimitStatus?> {
        // Fetches page 1 with up to 50 tweets; sinceId is set only when the tab has rows, and
        // search uses its own Query instead of this paging.
        val paging = Paging(1, 50).also { if (sinceId != null) it.sinceId = sinceId }
        if (paneInfo.type == PaneType.TW_SEARCH) {
            val result = twitter.search(Query(paneInfo.param.searchName).also { if (sinceId != null) it.sinceId = sinceId })
            return result.tweets to result.rateLimitStatus
        }
        // Any pane type other than reply, list, user tweets and search reads the home timeline.
        val list = when (paneInfo.type) {
            PaneType.TW_REPLY -> twitter.getMentionsTimeline(paging)
            PaneType.TW_LIST -> twitter.getUserListStatuses(paneInfo.param.listId, paging)
            // Without a screen name, the user timeline read is the tab account's own.
            PaneType.TW_USER_TWEET -> paneInfo.param.screenName?.let { twitter.getUserTimeline(it.rawValue, paging) }
                ?: twitter.getUserTimeline(accountIdWIN.accountId.value, paging)
            else -> twitter.getHomeTimeline(paging)
        }
        return list to list.rateLimitStatus
    }

    /**
     * Tells the open screens that tabs got new rows, so they show them.
     */
    fun updateActivityViaEventBus() {
        eventBus.sendTabsUpdated()
    }
}
