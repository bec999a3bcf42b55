/*
 * Fetches one status by id for the conversation screen and reports whether a failure looks like a
 * private account. getStatus runs showStatus on the tab account's Twitter instance inside the
 * pager view model's rate-limit wrapper. fetchAsync runs getStatus on the IO dispatcher and
 * catches TwitterException. It adds any fetched status to DBCache.sStatusCache and packs status,
 * private-account flag and exception into Result.
 */
package com.fennoria.timeline_fragment_impl.conversation.repository

import com.fennoria.db_api.DBCache
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.TwitterException

class OneStatusTwitterDataStore(
    private val f: ConversationTimelineFragment,
    private val targetStatusId: Long
) {
    private val logger = this.f.logger

    data class Result(
        val status: Status?,
        val privateAccount: Boolean,
        val exception: TwitterException?
    )

    /**
     * On failure, status is null and exception holds the caught TwitterException; exceptions of
     * other types are not caught here.
     */
    suspend fun fetchAsync(): Result {
        var exception: TwitterException? = null
        // バックグラウンドでstatusの取得を実行
        val status = withContext(Dispatchers.IO) {
            try {
                getStatus()
            } catch (e: TwitterException) {
                // Stored in the outer variable so the error message can be read after withContext
                // returns.
                exception = e
                null
            }
        }

        val privateAccount: Boolean
        /**
         * privateAccount is true only when the message contains both "403" and "The request is
         * understood", as in the sample below; a null message gives false.
         */
        if (status == null) {
            // error

            val errorMessage = exception?.message
            logger.w("error message[$errorMessage]")

            // [403:Forbidden]
            // You do not have permission to view this tweet.888501100#The request is understood, but it has
            privateAccount = (errorMessage != null &&
                    errorMessage.contains("403") &&
                    errorMessage.contains("The request is understood"))
        } else {
            privateAccount = false
        }

        // ステータスキャッシュに登録する
        status?.let {
            // Keyed by status id, so a later fetch of the same id replaces the entry.
            DBCache.sStatusCache.put(status.id, status)
        }

        return Result(status, privateAccount, exception)
    }

    @Throws(TwitterException::class)
    fun getStatus(): Status {
        logger.dd("start, target[$targetStatusId]")

        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
        // The wrapper is told the endpoint, built from paneType, and the API name, showStatus.
        val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            endpoint = "/twitter/${f.paneType}",
            apiName = "showStatus"
        ) {
            twitter.showStatus(targetStatusId)
        }

        if (TkConfig.debugMode.value) {
            Twitter4JUtil.dumpHttp2Info(twitter)
        }

        if (result == null) {
            logger.ii("result is null")
        }
        return result
    }
}
