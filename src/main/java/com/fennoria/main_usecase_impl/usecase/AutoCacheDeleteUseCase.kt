/*
 * Runs a background cleanup that deletes old cache files, then prunes tab records and event logs.
 * startAsync moves the work to Dispatchers.Default and marks the task in Stats.sRunningTaskSet
 * while it runs; the finally block removes the mark even if a step throws or the coroutine is
 * cancelled. Tab pruning needs the tab ids of every account's deck first, so the kept ids are
 * gathered before a single delete call.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.TabDataStore
import com.fennoria.domain.Stats
import com.fennoria.main_usecase_api.MainUseCaseProvider
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class AutoCacheDeleteUseCase(private val context: Context) : KoinComponent {
    private val mainUseCaseProvider: MainUseCaseProvider by inject()
    private val accountRepository: AccountRepository by inject()
    /**
     * The injection is lazy, so this parameter lambda reads logger only on first access, after the
     * constructor has already set it below.
     */
    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val logger: MyLogger = MyLogger("")

    suspend fun startAsync() {
        logger.dd("start")
        try {
            withContext(Dispatchers.Default) {
                delay(500) // wait
                logger.dd("start")
                Stats.sRunningTaskSet.add("AutoCacheDeleteTask")

                deleteOldCacheFiles()

                deleteOldRecords()
            }
        } finally {
            Stats.sRunningTaskSet.remove("AutoCacheDeleteTask")
        }
    }

    private fun deleteOldCacheFiles() {
        val t = System.currentTimeMillis()
        // 3 * 24 * 60 * 60 = 259,200, which is the number of seconds in three days.
        val cacheFileDeleteDelegate = mainUseCaseProvider.getCacheFileDeleteDelegate(
            context,
            3 * 24 * 60 * 60L,
            true
        )
        cacheFileDeleteDelegate.deleteInternalStorageAppImageCacheFiles()
        cacheFileDeleteDelegate.deleteInternalStorageAppCacheFiles()
        cacheFileDeleteDelegate.deleteInternalCacheFiles()
        logger.iiWithElapsedTime("[{elapsed}ms] old cache files deleted", t)
    }

    private fun deleteOldRecords() {
        val t = System.currentTimeMillis()
        // The ids of all accounts go into one set, so a tab id used by several decks is kept once.
        val tabInstanceIdList = HashSet<Long>()
        val tabInstanceIdToTitleMap = HashMap<Long, String>()
        val list = accountRepository.getAccounts()
        val deckFactory = DeckFactory(logger)
        for (account in list) {
            val accountIdWIN = account.accountIdWIN
            // the deck the main screen shows: the default one while none is saved (an empty deck
            // would leave no tab in use, and every tab's records would go)
            val deck = deckFactory.loadOrDefaultDeck(accountIdWIN, account.serviceType)
            val paneToTabIdMap = tabDataStore.deckToTabIdMap(accountIdWIN, deck)
            for (e in paneToTabIdMap) {
                // If two panes map to the same tab id, the later pane's title overwrites the
                // earlier one.
                tabInstanceIdToTitleMap[e.value] = e.key.getDefaultPageTitle(context)
            }
            tabInstanceIdList.addAll(paneToTabIdMap.map { it.value }.toList())
        }
        // This runs once, after every account has been scanned, so a tab in use by any account is
        // in the kept set.
        tabDataStore.deleteUnusedOldTabRecords(
            tabInstanceIdList,
            tabInstanceIdToTitleMap
        )
        logger.iiWithElapsedTime("[{elapsed}ms] old records deleted", t)

        val deleteCount = eventLogDataStore.deleteOldRecords()
        // The elapsed time is measured from the same t, so it includes the tab pruning as well.
        logger.iiWithElapsedTime("[{elapsed}ms] old event logs deleted ($deleteCount)", t)
    }
}
