/*
 * Collects the reply tabs that belong to the main account from every account's deck and passes
 * them to TabAutoUpdaterDelegate to fetch. It then reduces the delegate's newest tweet per tab to
 * one newest tweet per account. The notify path runs on that reduced map in order: it writes event
 * logs, shows notifications, then stores the reply-top time and signals the screen. The delegate
 * is the state shared between the steps, and its maps are read only after startScheduler returns.
 * Any Throwable during the update gives a null result, and the notify path then returns false.
 */
package com.fennoria.periodic_job_impl

import android.content.Context
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.NotificationData
import com.fennoria.core.usecase.NotificationDelegate
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.EventLog
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.periodic_job_api.ReplyTabUpdaterInterface
import com.fennoria.periodic_job_api.ReplyUpdateResult
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import twitter4j.Status

/**
 * Runs a reply-tab update and, through the notify entry point, turns its result into event logs,
 * notifications and screen events.
 */
class ReplyTabUpdater(
    private val context: Context,
    private val logger: MyLogger
) : KoinComponent, ReplyTabUpdaterInterface {
    /**
     * The data store is built with this instance's logger passed as its parameter.
     */
    private val eventLogDataStore: EventLogDataStore by inject { parametersOf(logger) }
    private val accountRepository: AccountRepository by inject()
    private val accountProvider: AccountProvider by inject()
    private val eventBus: EventBus by inject()

    /**
     * Read from the provider once, on first use, so a later change of main account is not seen by
     * this instance.
     */
    private val mainAccountIdWIN by lazy { accountProvider.mainAccountIdWIN }

    /**
     * One delegate is kept for the whole life of this object, and its counters and maps are read
     * back after each scheduler run.
     */
    private val delegate = TabAutoUpdaterDelegate(context, logger)

    // 対象となる「リプ」タブの抽出(とりあえず全アカウント分、リスト全対象)
    private fun getTargetReplyTabs(): Array<Pair<AccountIdWIN, PaneInfo>> {
        // Each account's own deck is scanned, so a reply tab can be found in a deck that belongs
        // to a different account.
        val accounts = accountRepository.getAccounts()
        val targets = ArrayList<Pair<AccountIdWIN, PaneInfo>>()

        for (account in accounts) {
            val accountIdWIN = account.accountIdWIN
            // the deck the main screen shows: the saved one, else the default of the account's service
            val deck = DeckFactory(logger).loadOrDefaultDeck(accountIdWIN, account.serviceType).value
            deck.forEach { tab ->
                if (tab.type == PaneType.TW_REPLY) {
                    // A tab with the default account id belongs to the account that owns the deck,
                    // so it is attributed to that account.
                    val targetAccountId = if (tab.accountId.isDefaultAccountId()) {
                        accountIdWIN
                    } else {
                        tab.accountIdWIN
                    }
                    // 現在のところ、メインアカウントのみ対象にする
                    if (targetAccountId == mainAccountIdWIN) {
                        targets.add(Pair(targetAccountId, tab))
                    }
                }
            }
        }
        // Gives an empty array when no deck holds a reply tab for the main account.
        return targets.toTypedArray()
    }

    private fun saveEventLogs(result: ReplyUpdateResult) {
        result.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            logger.dd("accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]")
            // Each account with a tweet is logged as one NewReply with count 1, however many
            // replies arrived. A NoNewReply entry is written only in debug mode, and otherwise
            // nothing is recorded.
            when {
                latestTweet != null -> eventLogDataStore.add(
                    EventLog.create(
                        accountIdWIN.accountId,
                        EventLog.EventType.NewReply,
                        "",
                        1,
                        "",
                        result.elapsed
                    )
                )
                TkConfig.debugMode.value -> eventLogDataStore.add(
                    EventLog.create(
                        accountIdWIN.accountId,
                        EventLog.EventType.NoNewReply,
                        "",
                        0,
                        "",
                        result.elapsed
                    )
                )
            }
        }
    }

    private suspend fun showNotifications(result: ReplyUpdateResult) {
        result.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            logger.dd("accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]")
            if (latestTweet != null) {
                logger.dd("new reply tweet![${latestTweet.id}][${latestTweet.text}]")
                // A new delegate is created for each account that shows a notification.
                val notificationDelegate = NotificationDelegate(logger, context)
                notificationDelegate.showNewReplyNotification(accountIdWIN.accountId, latestTweet, false)
            }
        }
    }

    // 更新
    override fun startUpdateRepliesAsync(): ReplyUpdateResult? {
        logger.dd("start")
        try {
            val startTime = System.currentTimeMillis()

            val targetTabs = getTargetReplyTabs()
            logger.dd("target tabs: ${targetTabs.size}: ${targetTabs.joinToString { "[${it.first}:${it.second.type}]" }}")
            // The elapsed time and every read from the delegate below depend on this call having
            // already filled the delegate's state.
            delegate.startScheduler(targetTabs)

            // elapsed
            val elapsed = System.currentTimeMillis() - startTime
            logger.dd("Updated tabs = ${delegate.updatedTabCount}/${delegate.fetchedTabCount} (${elapsed}ms)")

            // アカウントごとに、取得したタブの最新ツイートをまとめる
            val accountIdToLatestTweetMap = HashMap<AccountIdWIN, Status?>()
            for ((accountIdWIN, fetchResults) in delegate.accountIdToFetchResults) {
                for (fetchResult in fetchResults) {
                    // When an account has several fetch results, the newest non-null tweet among
                    // them is kept; the entry stays null only if no result has one.
                    val latestTweet = delegate.tabIdToLatestTweetMap[fetchResult.tabId]
                    val current = accountIdToLatestTweetMap[accountIdWIN]
                    // For example, suppose one tab yields id 100 and another yields id 120: the
                    // entry ends as 120, and a later null never replaces it. An account whose
                    // results are all null still gets an entry, holding null.
                    if (current == null || (latestTweet != null && latestTweet.id > current.id)) {
                        accountIdToLatestTweetMap[accountIdWIN] = latestTweet
                    }
                }
            }

            return ReplyUpdateResult(elapsed, accountIdToLatestTweetMap)
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)

            if (TkConfig.debugMode.value) {
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, e)
            }
        }
        return null
    }

    // 更新(通知もおこなう)
    // startUpdateRepliesAsync() を呼ぶ
    suspend fun startUpdateRepliesWithNotifyAsync(): Boolean {
        // A failed update stops here, so no logs, notifications or events are produced.
        val resultData = startUpdateRepliesAsync() ?: return false

        // イベントを保存しておく
        saveEventLogs(resultData)

        // Notification表示
        showNotifications(resultData)

        // 最新ツイートの保存と画面へのイベント通知を行う
        resultData.accountIdToLatestTweetMap.forEach { (accountIdWIN, latestTweet) ->
            logger.dd("accountId[$accountIdWIN], latestTweet[${latestTweet?.text}]")
            when {
                latestTweet != null -> {
                    // Only the main account's entry updates the stored reply time and emits
                    // events, even if other accounts appear in the map.
                    if (accountIdWIN == mainAccountIdWIN) {
                        val notificationData = NotificationData.of(accountIdWIN, logger)
                        // The timestamp is set before saving so that the stored data carries this
                        // run's time.
                        notificationData.replyTopStatusLoadedTime = System.currentTimeMillis()

                        // 保存処理
                        notificationData.saveReplyTopData()

                        // 画面へのイベント通知
                        eventBus.emitNewReplyState(true)
                        // The state is emitted before the activity update is requested.
                        delegate.updateActivityViaEventBus()
                    }
                }
            }
        }
        return true
    }
}
