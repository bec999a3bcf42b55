/*
 * Runs one pass of tab auto-updating and then records and announces what it found. startAsync
 * collects the auto-update tabs from every account's deck and hands them to
 * TabAutoUpdaterDelegate.startScheduler. It then reads the delegate's per-account fetch and error
 * maps and its tab counts. From these it writes event logs, shows notifications if enabled, and
 * posts an activity update. The delegate is the shared state, so saveEventLogs and
 * showNotifications only make sense after startScheduler has returned. The pass only proceeds when
 * the main account's service type is Twitter.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import android.graphics.drawable.Drawable

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.NotificationConfig
import com.fennoria.core.usecase.NotificationDelegate
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ServiceType
import com.fennoria.shared_core.shortTitle
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import com.fennoria.shared_core.util.Twitter4JUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import java.util.HashMap

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

import org.json.JSONException

/**
 * Implements KoinComponent so the data store, account repository and account provider can be
 * injected, without being passed in by the caller.
 */
class TabAutoUpdater(
    private val context: Context,
    private val logger: MyLogger,
    private val notificationConfig: NotificationConfig,
) : KoinComponent {

    /**
     * The data store is resolved lazily on first use and is given this updater's logger as its
     * parameter.
     */
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()

    /**
     * The delegate fills accountIdToFetchResults, accountIdToErrorResults, updatedTabCount and
     * fetchedTabCount, which the rest of this class reads.
     */
    private val delegate = TabAutoUpdaterDelegate(context, logger)

    // 自動更新対象のタブリスト
    private fun getAutoUpdateTargetTabs(): Array<Pair<AccountIdWIN, PaneInfo>> {
        val accounts = accountRepository.getAccounts()
        val targetPaneInfoArray = mutableListOf<Pair<AccountIdWIN, PaneInfo>>()

        for (account in accounts) {
            val accountIdWIN = account.accountIdWIN

            // the deck the main screen shows: the saved one, else the default of the account's service
            val deckTabs = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, account.serviceType)
            for (paneInfo in deckTabs.value) {
                // A tab is kept only when it has auto-update turned on and its type supports
                // auto-update; failing either check skips it.
                if (!paneInfo.useAutoUpdate || !paneInfo.type.isAutoUpdateSupportedType) continue

                // デフォルトアカウントの場合はとりあえず accountIdWIN で
                val tabTargetAccountIdWin =
                    if (paneInfo.accountId.isDefaultAccountId()) accountIdWIN else paneInfo.accountIdWIN
                // One pair is added per qualifying tab, so an account with three such tabs appears
                // in three pairs.
                targetPaneInfoArray.add(Pair(tabTargetAccountIdWin, paneInfo))
            }
        }
        // The array is empty when there are no accounts or no qualifying tabs.
        return targetPaneInfoArray.toTypedArray()
    }

    @Throws(JSONException::class)
    private fun saveEventLogs(totalElapsed: Long) {
        for ((account, results1) in delegate.accountIdToFetchResults) {
            val resultsInsertOnly = arrayListOf<AutoUpdaterFetchResult>()
            val resultsNoInsert = arrayListOf<AutoUpdaterFetchResult>()
            for (r in results1) {
                if (r.insertedCount == 0) {
                    resultsNoInsert.add(r)
                } else {
                    resultsInsertOnly.add(r)
                }
            }
            if (resultsInsertOnly.isNotEmpty()) {
                // 新着あり
                val totalInsertCount = resultsInsertOnly.sumOf { it.insertedCount }
                val jsonArray = TabAutoUpdaterUtil.fetchResultsToJsonArray(resultsInsertOnly)
                eventLogDataStore.add(
                    EventLog.create(
                        account.accountId,
                        EventLog.EventType.NewTweets,
                        jsonArray.toString(),
                        totalInsertCount,
                        "",
                        totalElapsed
                    )
                )
            }
            if (resultsNoInsert.isNotEmpty() && TkConfig.debugMode.value) {
                // 新着なし (デバッグモードのみ)
                val jsonArray = TabAutoUpdaterUtil.fetchResultsToJsonArray(resultsNoInsert)
                eventLogDataStore.add(
                    EventLog.create(
                        account.accountId,
                        EventLog.EventType.NoNewTweets,
                        jsonArray.toString(),
                        0,
                        "",
                        totalElapsed
                    )
                )
            }
        }

        // Writes one NewTweetsFailed log per account that has error results, whatever the outcome
        // of its other tabs.
        for ((account, results) in delegate.accountIdToErrorResults) {
            // 失敗
            val jsonArray = TabAutoUpdaterUtil.errorResultsToJsonArray(results)
            eventLogDataStore.add(
                EventLog.create(
                    account.accountId,
                    EventLog.EventType.NewTweetsFailed,
                    jsonArray.toString(),
                    0,
                    "",
                    totalElapsed
                )
            )
        }
    }

    /**
     * Loads the Twitter accounts and one Twitter client, then shows at most one new-tweet
     * notification per account in the fetch results.
     */
    private suspend fun showNotifications() {
        // アカウント一覧を取得
        val allAccounts = AccountLoader(logger, null).loadAsync(serviceType = ServiceType.Twitter).first
        logger.dd("account loaded")

        val accountIdVsIcon = HashMap<AccountIdWIN, Drawable>(allAccounts.size)
        // Without a client no icons can be loaded, so no notification is shown at all.
        val twitter = Twitter4JUtil.getTwitterInstance() ?: run {
            logger.ee("invalid twitter instance")
            return
        }
        // Icons are requested at 24 converted to pixels for this device.
        val iconSize = IconSize(24).toPixel(context)
        val notificationDelegate = NotificationDelegate(logger, context)

        for ((accountIdWIN, resultsInput) in delegate.accountIdToFetchResults) {
            // Caches each icon per account. An account missing from the loaded list gets no icon,
            // and its notification is still shown with a null icon.
            if (!accountIdVsIcon.containsKey(accountIdWIN)) {
                // アイコンのダウンロード
                val account =
                    allAccounts.firstOrNull { it.accountIdWIN == accountIdWIN }
                if (account != null) {
                    val accountIconLoader = AccountIconLoader(context, logger)
                    val icon = accountIconLoader.loadTwitterAccountIconDrawableWithRoundedAsync(
                        twitter,
                        account.screenNameWIN,
                        iconSize
                    )
                    accountIdVsIcon[accountIdWIN] = icon
                }
            }
            val icon = accountIdVsIcon[accountIdWIN]

            // 通知対象かどうかを再評価する
            val results = arrayListOf<AutoUpdaterFetchResult>()
            resultsInput.forEach {
                // Only results with at least one notifiable tweet are kept; tabs whose new tweets
                // are all excluded are logged and dropped.
                if (it.notifiableTweetsCount >= 1) {
                    results.add(it)
                } else {
                    logger.dd("新着が全て通知対象外なので通知しない[${it.shortTitle}][${it.tabId}]")
                }
            }
            if (results.isNotEmpty()) {
                logger.dd(
                    "通知表示: アカウント[" +
                            accountIdWIN + "], results[" +
                            results.size + "]"
                )
                notificationDelegate.showNewTweetNotification(accountIdWIN, results, icon)
            }
        }
    }

    /**
     * Returns true only when at least one tab was updated. It returns false for a non-Twitter main
     * account, for zero updated tabs, or when any step throws.
     */
    suspend fun startAsync(): Boolean {
        logger.dd("start")
        try {
            // 処理時間の計測開始
            val startTimeMills = System.currentTimeMillis()

            // 現時点では Twitter のみが対象
            if (accountProvider.mainAccountServiceType != ServiceType.Twitter) {
                logger.dd("Twitter 以外は未対応")
                return false
            }

            // 自動更新対象のタブリストを用意する
            val targetPaneInfoArray = getAutoUpdateTargetTabs()

            logger.dd("target tabs: " + targetPaneInfoArray.size)

            delegate.startScheduler(targetPaneInfoArray)

            // This figure covers gathering the tabs and the scheduler run, but not saving logs or
            // showing notifications.
            val elapsed = System.currentTimeMillis() - startTimeMills

            logger.dd("Updated tabs = " + delegate.updatedTabCount + "/" + delegate.fetchedTabCount + " (" + elapsed + "ms)")

            // イベントログを保存し、必要なら通知する
            saveEventLogs(elapsed)
            // Notifications need both the user setting and at least one updated tab.
            if (notificationConfig.showNewTweetNotification && delegate.updatedTabCount >= 1) {
                showNotifications()
            }
            if (delegate.updatedTabCount >= 1) {
                delegate.updateActivityViaEventBus()
            }

            return delegate.updatedTabCount >= 1
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            if (TkConfig.debugMode.value) {
                // エラートースト表示
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }

        return false
    }
}
