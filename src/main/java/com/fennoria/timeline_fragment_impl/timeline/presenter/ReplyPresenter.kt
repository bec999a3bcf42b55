/*
 * Opens the tweet compose screen for replies, or the official app when the search edition is
 * active. replyAll builds a body of @mentions and a preselected cursor range and passes them as
 * intent extras. The target status is cached in DBCache under the id sent as
 * IN_REPLY_TO_STATUS_ID. Both reply methods launch through tweetReplyLauncher and then call
 * doCancelTask.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.util.OfficialAppUtil
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import twitter4j.Status
import twitter4j.User

class ReplyPresenter(private val timelineFragment: TimelineFragment) {
    /**
     * Uses the item at the current list position and returns silently when no status can be
     * resolved from it.
     */
    fun replyAll() {
        timelineFragment.logger.dd("返信")
        val itemAtPosition: ListData? = timelineFragment.currentPositionListItem
        val status = FragmentUtil.getActualStatusFromListData(itemAtPosition)
            ?: return
        replyAll(status, status.user)
    }

    fun replyAll(status: Status?, replyTargetUser: User?) {
        if (status == null) return
        if (replyTargetUser == null) return

        // 対象ツイート
        val targetStatus = status.getRetweetedStatusOrStatus()

        val currentAccountId = timelineFragment.tabAccountId
        // リプライテキスト生成
        var body = ""

        // 投稿先ユーザー
        if (replyTargetUser.id != currentAccountId.value) {
            body += "@${replyTargetUser.screenName} "
        }
        // 選択範囲の開始位置(投稿先ユーザーの後ろ)
        val cursorStart = body.length
        // メンションしている各ユーザー(投稿先ユーザーと自分は除く)
        for (userMentionEntity in status!!.userMentionEntities) {
            val screenName = userMentionEntity.screenName
            if (screenName == replyTargetUser.screenName || userMentionEntity.id == currentAccountId.value) continue

            body += "@$screenName "
        }

        // 画面遷移など
        if (timelineFragment.mainActivityViewModel.isSearchEdition()) {
            // In this branch the built body and cursor range are not used, and only the original
            // tweet's id is handed to the official app.
            OfficialAppUtil.replyTweetWithTwitterApp(timelineFragment.requireContext(), targetStatus.id)
        } else {
            // ステータスをキャッシュしておく
            DBCache.sStatusCache.put(targetStatus.id, targetStatus)
            // リプライ画面表示
            val intent = timelineFragment.activityProvider.createTweetComposeActivityIntent(timelineFragment.activity, timelineFragment.tabAccountId)

            // ユーザー一覧表示でプロフィール表示の場合はリプライ先ツイートを指定しない
            if (timelineFragment.paneType.isUserListTypeWithLatestTweet() && TPConfig.showProfileOnUserListTimeline.value) {
                timelineFragment.logger.dd("「フォロー一覧」などのユーザー一覧表示(最新ツイート表示ではなく)プロフィール表示の場合は返信ツイートを付けない")
            } else {
                // リプライ先ツイートID
                intent.putExtra("IN_REPLY_TO_STATUS_ID", targetStatus.id)

                // リプライ先ツイートのユーザー情報
                if (targetStatus.user == null) {
                    // userオブジェクトが存在しない場合はユーザーをキャッシュしてuserIdを渡す
                    DBCache.sUserCacheByUserId.put(replyTargetUser.id, replyTargetUser)
                    intent.putExtra("IN_REPLY_TO_USER_ID", replyTargetUser.id)
                }
            }

            // ツイート本文
            intent.putExtra("BODY", body)

            // 選択状態
            intent.putExtra("INIT_CURSOR_START", cursorStart)
            intent.putExtra("INIT_CURSOR_END", body.length)

            timelineFragment.tweetReplyLauncher.launch(intent)
        }
        // Runs after both the official-app branch and the compose branch.
        timelineFragment.doCancelTask()
    }

    // ツイートのユーザーへ返信する
    fun replyToRetweetUser(status: Status?) {
        if (status == null) return
        val retweetUser = status.user ?: return

        // ステータスをキャッシュしておく
        DBCache.sStatusCache.put(status.id, status)
        // リプライ画面表示
        val intent = timelineFragment.activityProvider.createTweetComposeActivityIntent(
            timelineFragment.activity, timelineFragment.tabAccountId
        )

        // リプライ先ツイートID
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.id)

        // ツイート本文
        intent.putExtra("BODY", "@" + retweetUser.screenName + " ")
        timelineFragment.tweetReplyLauncher.launch(intent)
        timelineFragment.doCancelTask()
    }
}
