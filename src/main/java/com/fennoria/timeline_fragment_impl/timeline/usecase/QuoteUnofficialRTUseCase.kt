/*
 * Opens the tweet compose screen to quote the selected tweet, either as a quote with an attachment
 * URL or as an unofficial retweet whose body is "RT @name: text". TPConfig.quoteTweetType picks
 * the path. Both paths first store the target status in DBCache.sStatusCache, and sometimes the
 * user in the user cache, under the ids put into the intent. They then launch through
 * tweetReplyLauncher and call doCancelTask.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.Intent
import com.fennoria.db_api.DBCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import twitter4j.Status
import twitter4j.User

class QuoteUnofficialRTUseCase(private val fragment: TimelineFragment) {
    private fun getUnofficialRetweetBodyText(statusTarget: Status, user: User?): String {
        return " RT @" + user!!.screenName + ": " + Twitter4JUtil.getStatusTextWithExpandedURLs(
            statusTarget
        )
    }

    // 引用RTする
    fun quoteTweet(status: Status, user: User?) {
        // For a retweet, the original tweet is the one quoted and cached.
        val statusTarget = status.retweetedStatusOrStatus
        if (user == null) {
            return
        }

        // キャッシュにデータ保存
        DBCache.sStatusCache.put(statusTarget.id, statusTarget)

        val intent: Intent = fragment.activityProvider.createTweetComposeActivityIntent(
            fragment.activity,
            fragment.tabAccountId
        )
        // When the target has a user, the reply goes by status id inside a one-element array;
        // otherwise the passed user is cached and used as the reply target by user id.
        if (statusTarget.user != null) {
            // in_reply対象あり：対象ツイートをリプライする
            intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", longArrayOf(statusTarget.id))
        } else {
            // in_reply対象なし：対象ユーザーの先頭にリプする
            DBCache.sUserCacheByUserId.put(user.id, user)
            intent.putExtra("IN_REPLY_TO_USER_ID", user.id)
        }
        // The URL is built from the target status together with the passed user.
        intent.putExtra("ATTACHMENT_URL", TwitterUrlUtil.makeStatusUrl(statusTarget, user))
        intent.putExtra("BODY", "")
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)

        fragment.tweetReplyLauncher.launch(intent)
        fragment.doCancelTask()
    }

    /**
     * Acts only when the current list item resolves to a status; the call below goes through a new
     * instance of this class.
     */
    fun quoteTweetOrUnofficialRetweet() {
        fragment.logger.dd("引用ツイート")
        // 選択中のツイート取得
        val currentPositionListItem = fragment.currentPositionListItem
        val status =
            FragmentUtil.getActualStatusFromListData(currentPositionListItem)
        if (status != null) {
            // This is the user on the listed status, which for a retweet is not the original
            // author.
            val user = status.user
            QuoteUnofficialRTUseCase(fragment)
                .quoteTweetOrUnofficialRetweet(status, user)
        }
    }

    fun quoteTweetOrUnofficialRetweet(status: Status, user: User?) {
        if (user == null) {
            return
        }
        // Any value other than "QuoteTweet" leads to the unofficial retweet.
        if (TPConfig.quoteTweetType.value == "QuoteTweet") {
            // 引用RTする
            quoteTweet(status, user)
        } else {
            // 非公式RTする
            unofficialRetweet(status, user)
        }
    }

    // 非公式RTする
    fun unofficialRetweet(status: Status, user: User?) {
        val statusTarget = status.retweetedStatusOrStatus
        if (user == null) {
            return
        }

        val unofficialRetweetBodyText = getUnofficialRetweetBodyText(statusTarget, user)

        // キャッシュにデータを保存
        DBCache.sStatusCache.put(statusTarget.id, statusTarget)

        val intent: Intent = fragment.activityProvider.createTweetComposeActivityIntent(
            fragment.activity,
            fragment.tabAccountId
        )
        // This path uses the single-id key, while quoteTweet uses the list key.
        intent.putExtra("IN_REPLY_TO_STATUS_ID", statusTarget.id)
        if (statusTarget.user == null) {
            // ユーザー情報がないときはリプライ先の判定にユーザー情報を使うのでここで追加する
            DBCache.sUserCacheByUserId.put(user.id, user)
            intent.putExtra("IN_REPLY_TO_USER_ID", user.id)
        }
        intent.putExtra("BODY", unofficialRetweetBodyText)
        // Both cursor offsets are 0, the front of the body, before its leading space.
        intent.putExtra("INIT_CURSOR_START", 0)
        intent.putExtra("INIT_CURSOR_END", 0)

        fragment.tweetReplyLauncher.launch(intent)
        fragment.doCancelTask()
    }
}
