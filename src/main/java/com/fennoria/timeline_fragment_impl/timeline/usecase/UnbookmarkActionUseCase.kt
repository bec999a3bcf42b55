/*
 * Deletes one account's bookmark on one status through the Twitter v2 API, off the caller's thread
 * on the default dispatcher, inside the view model's request profiling wrapper.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.core.LastTwitterRequestDelegate
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.BooleanResponse
import twitter4j.Status
import twitter4j.v2

class UnbookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    val mStatus: Status,
    val mAccountId: AccountId
) {
    enum class ResultType {
        Unliked,
    }

    data class Result(
        val type: ResultType
    )

    private val logger: MyLogger = viewModel.logger

    /**
     * Returns only after the deletion succeeds; a false API result or a thrown API error
     * propagates instead of a Result.
     */
    suspend fun startAsync(): Result {
        logger.dd("start")
        withContext(Dispatchers.Default) {
            // The OAuth2 token is refreshed first if it has expired.
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            viewModel.lastTwitterRequestDelegate.withProfile("/twitter/DeleteBookmark", "deleteBookmark") {
                val response: BooleanResponse = twitter.v2.deleteBookmark(mAccountId.value, mStatus.id)
                // A false result becomes an IllegalStateException.
                check(response.result) { "deleteBookmark returned false" }
                response
            }
        }

        logger.dd("done, start after logic")

        return Result(ResultType.Unliked)
    }
}
