/*
 * Runs two cleanup checks for a timeline tab on the IO dispatcher after a half-second pause. First
 * it counts stored tab records not yet loaded beyond the view's last item, and if any exist it
 * schedules a delayed deletion of old tab records and pinned-tweet records. Then it counts user
 * info rows beyond a keep count of 1000 and starts their deletion when more than 10 remain.
 * startAsync is the entry point, doAutoDelete decides, startDeleteOldTabRecords defers the work
 * and doDelete makes the database calls, while Stats.sRunningTaskSet names each task while it
 * runs.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import androidx.lifecycle.viewModelScope
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.domain.Stats
import com.fennoria.domain.TabId
import com.fennoria.domain.TabKey
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * The fragment supplies both view models, and mTabKey is used only in log messages.
 */
class DeletableTabRecordsChecker(
    private val f: TimelineFragment,
    private val mTabKey: TabKey?,
) : KoinComponent {
    private val pagerFragmentViewModel = f.pagerFragmentViewModel
    internal val logger = pagerFragmentViewModel.logger
    internal val viewModel = f.viewModel

    /**
     * Koin resolves these lazily on first use, with the pager view model's logger as the
     * parameter.
     */
    private val databaseRepository: DatabaseRepository by inject { parametersOf(logger) }
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val userInfoDataStore: UserInfoDataStore by inject { parametersOf(logger) }
    private val mainUseCaseProvider: MainUseCaseProvider by inject()

    private fun doAutoDelete() {
        logger.dd("start")

        // P1 UserRecords
        run {
            val startTime = System.currentTimeMillis()
            val logMsg: String
            // When this returns null, the tab-record phase only logs and nothing is deleted for
            // this tab.
            val tabIdOrNull = pagerFragmentViewModel.getTabIdOrCreate()
            if (tabIdOrNull != null) {
                val tabId = tabIdOrNull
                val lastItemDataId = viewModel.getLastItemDataId()
                val notLoadedRecordCount = tabDataStore.getNotLoadedRecordCount(
                    currentTabId = tabId,
                    lastDisplayedTweetId = lastItemDataId
                )
                // The {elapsed} placeholder stays in the template, and ddWithElapsedTime receives
                // it together with startTime.
                logMsg = "[UserRecords]: 未ロードデータ件数: $notLoadedRecordCount (last id=$lastItemDataId) [$mTabKey] elapsed[{elapsed}ms]"

                // The deletion is launched and not awaited, so the logged elapsed time covers only
                // the count query.
                if (notLoadedRecordCount > 0) {
                    startDeleteOldTabRecords(tabId = tabId)
                }
            } else {
                logMsg = "[UserRecords]: タブ保存未対応なので未ロードデータ件数不明 [$mTabKey] elapsed[{elapsed}ms]"
            }
            logger.ddWithElapsedTime(template = logMsg, startTimeMills = startTime)
        }

        // P2: UserInfo削除チェック開始
        run {
            val startTime = System.currentTimeMillis()
            // The same keepCount goes to the count query and to startDeleteOldUserInfo, so both
            // use one threshold.
            val keepCount = 1000L
            val notDeletedUserInfoCount = userInfoDataStore.getNotDeletedUserInfoCount(deleteSkipCount = keepCount)
            logger.dd("P2: UserInfo削除対象: $notDeletedUserInfoCount")
            // UserInfo 不要分削除の開始
            val logMsg: String
            // A count of 10 or less skips deletion, while 11 or more starts it.
            if (notDeletedUserInfoCount > 10) {
                // Launched in the pager view model's scope, so the work is bound to that view
                // model's lifetime.
                mainUseCaseProvider.startDeleteOldUserInfo(
                    scope = pagerFragmentViewModel.viewModelScope,
                    keepCount = keepCount
                )
                logMsg = "[UserInfo]: UserInfo削除開始: $notDeletedUserInfoCount [$mTabKey] elapsed[{elapsed}ms]"
            } else {
                logMsg = "[UserInfo]: UserInfo削除が少ないのでskip: $notDeletedUserInfoCount [$mTabKey] elapsed[{elapsed}ms]"
            }
            logger.ddWithElapsedTime(template = logMsg, startTimeMills = startTime)
        }

        logger.dd("done")
    }

    /**
     * The calls are blocking and run in sequence, tab records first and then pinned-tweet records,
     * and here they run inside the IO context of startDeleteOldTabRecords.
     */
    internal fun doDelete(lastItemDataId: Long, id: TabId) {
        run {
            logger.dd("delete old tab records start")
            val start = System.currentTimeMillis()
            databaseRepository.deleteOldTabRecords(tabId = id, lastId = lastItemDataId)
            val elapsed = System.currentTimeMillis() - start
            logger.dd("delete old tab records done, elapsed[$elapsed" + "ms]")
        }
        run {
            logger.dd("delete user pinned tweet records start")
            val start = System.currentTimeMillis()
            databaseRepository.deleteOldUserPinnedTweetRecords(recentCountToKeep = null)
            val elapsed = System.currentTimeMillis() - start
            logger.dd("delete user pinned tweet records done, elapsed[$elapsed" + "ms]")
        }
    }

    private fun startDeleteOldTabRecords(tabId: TabId) {
        pagerFragmentViewModel.viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // 3秒待ってから保存済みツイート削除開始
                delay(3000)

                // 改めてツイートリスト情報を再取得する
                val lastItemDataId = viewModel.getLastItemDataId()
                // The last id is read again after the 3-second wait because the list may have
                // changed, and -1 means there is no usable item.
                if (lastItemDataId == -1L) {
                    logger.ee("no data or invalid id")
                    return@withContext
                }
                logger.dd("last data[" + lastItemDataId + "]")

                try {
                    // The try/finally removes the task name even when doDelete throws.
                    Stats.sRunningTaskSet += "DeleteOldTabRecords"
                    doDelete(lastItemDataId = lastItemDataId, id = tabId)
                } finally {
                    Stats.sRunningTaskSet -= "DeleteOldTabRecords"
                }
            }
        }
    }

    /**
     * The caller waits only for the 500 ms delay and the checks, not for the deletions they
     * launch.
     */
    suspend fun startAsync() {
        try {
            Stats.sRunningTaskSet += "DeletableTabRecordsChecker"
            withContext(Dispatchers.IO) {
                delay(500)
                doAutoDelete()
            }
        } finally {
            Stats.sRunningTaskSet -= "DeletableTabRecordsChecker"
        }

    }
}
