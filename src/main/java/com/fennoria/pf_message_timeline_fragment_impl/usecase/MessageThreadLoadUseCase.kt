/*
 * Fetches a page of direct message events, looks up the users who sent or received them, saves
 * both to the database and reads back the tab's message thread list, then reports the outcome to
 * the screen. loadAsync runs doInBackgroundWithInstanceFragment through FragmentCoroutineUtil with
 * a Twitter instance, and MessageUtil does the JSON gathering and saving.
 * doInBackgroundWithInstanceFragment returns null when the activity is gone, the pane is not a DM
 * event pane, the fetch gives nothing or the job was cancelled, and loadAsync treats a null result
 * as failure. Afterwards loadAsync updates the last load time, clears the refresh indicator and
 * calls the callback, in that order, but only while the activity is in the foreground.
 */
package com.fennoria.pf_message_timeline_fragment_impl.usecase

import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.domain.TabKey
import com.fennoria.message_timeline_fragment_impl.MessageThreadLoadUseCaseCallback
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext

import jp.quasatro.util.MyLogger

import twitter4j.DirectMessageList
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

// DMスレッド化処理中心クラス
class MessageThreadLoadUseCase (
    private val f: TimelineFragment,
    private val callback: MessageThreadLoadUseCaseCallback,
    private val mPaging: DMPager
) {
    /**
     * The fragment's logger is reused, so messages from this use case are logged with the
     * fragment's output.
     */
    private val logger: MyLogger = f.logger
    inner class Result {
        lateinit var paging: DMPager
        var messages: DirectMessageList? = null
        var insertedMessageCount: Int = 0
        lateinit var threadList: List<MessageThreadTabRecord>
    }

    // 呼び出し元でcoroutineにして呼び出す想定。
    suspend fun loadAsync() {
        // Whatever the background step returns comes back here; null leads to the error toast or
        // dialog further down.
        val result =
                FragmentCoroutineUtil.runWithTwitterInstanceFragment(
                        f,
                        null
                ) { twitter ->
                    doInBackgroundWithInstanceFragment(twitter, f)
                }

        // Task終了処理を行う
        val context = f.safeGetContext() ?: return // 取得できない場合は諦める

        // This runs before the foreground checks, so a successful load records its time even if
        // the screen is no longer shown.
        if (result != null) {
            // データを取得できた場合は最終ロード日時を更新する
            f.pagerFragmentViewModel.setLastLoadedTime()
        }

        // 画面に戻る場合のエラーチェック
        val fennoRiaActivity = f.fennoRiaActivity
        // Returning here also skips hiding the refresh indicator and skips the callback.
        if (fennoRiaActivity == null) {
            logger.ww("バックグラウンドなので終了する")
            return
        }
        if (!fennoRiaActivity.mIsForeground) {
            logger.ww("バックグラウンドなので終了する")
            return
        }

        // エラーメッセージ表示
        if (result == null) {
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        }

        // 更新完了したので progress を消す
        f.setSwipeRefreshLayoutRefreshing(false)

        // 完了処理
        callback.onPostExecuteThreadLoadTask(result, fennoRiaActivity)
    }

    //region スレッド化ロード背景処理
    fun doInBackgroundWithInstanceFragment(
            twitter: Twitter,
            f: TimelineFragment
    ): Result? {
        // The result carries the pager this use case was built with, so the callback can tell
        // which page was loaded.
        val result = Result().apply {
            paging = mPaging
        }

        val targetContext = f.activity
        if (targetContext == null) {
            logger.ee("context is null")
            return null
        }

        // 新着DM取得
        val messages: DirectMessageList?
        when (f.paneType) {
            // Only the two DM event pane types fetch anything; for every other pane messages is
            // null and the method returns null.
            PaneType.TW_DM_EVENT_THREAD_LIST,
            PaneType.TW_DM_EVENT_THREAD -> {
                // DM取得(events)
                logger.dd("start get dm(events)")
                messages = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                        "/twitter/" + f.paneType,
                        "getDirectMessages"
                ) {
                    // With no cursor the newest page is requested; otherwise the request continues
                    // from the stored cursor.
                    if (mPaging.cursor == null) {
                        twitter.getDirectMessages(mPaging.count)
                    } else {
                        twitter.getDirectMessages(mPaging.count, mPaging.cursor)
                    }
                }
            }
            else -> {
                messages = null
            }
        }

        if (messages == null) {
            logger.ww("result is null")
            return null
        }
        // Cancellation is checked after the network call and before anything is saved.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning) {
            logger.i("task canceled")
            return null
        }
        result.messages = messages

        // 保存処理の準備
        val messageJsonList = MessageUtil.gatherDMEventJsonList(messages)

        // userIdsを集める
        val userIds = mutableSetOf<Long>()
        // The set removes duplicates, so twenty messages between the same two accounts give just
        // two ids for the lookup.
        for (dm in messages) {
            userIds.add(dm.senderId)
            userIds.add(dm.recipientId)
        }

        // users/lookup
        val users: ResponseList<User>?
        if (userIds.isNotEmpty()) {
            logger.dd("start get users, target user ids[$userIds]")
            // ユーザー情報取得
            users = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                    null,
                    "lookupUsers"
            ) {
                // All collected ids go into one lookupUsers call.
                twitter.lookupUsers(*userIds.toLongArray())
            }

            if (users != null) {
                users.forEach {
                    logger.dd("user:@" + it.screenName + " (" + it.id + ")")
                }
            }
        } else {
            users = null
        }

        val userJsonList = MessageUtil.gatherUserJsonList(users)

        // save
        val tabKey = f.paneInfo.tabKey
        // The tab id is always the EVENT_DM tab of the account, whatever the pane's own tabKey;
        // tabKey is only passed on for logging.
        val tabId = f.tabDataStore.getTabIdOrCreate(f.tabAccountIdWIN, TabKey.EVENT_DM)
        // An empty page saves nothing and leaves insertedMessageCount at 0, but the thread list is
        // still read below.
        if (!messages.isEmpty()) {
            result.insertedMessageCount = MessageUtil.saveToDatabase(f, tabKey, tabId, messages, messageJsonList, users, userJsonList)
        }

        // スレッド一覧取得
        result.threadList = f.messageDataStore.getMessageThreadList(tabId)

        return result
    }
    //endregion
}
