/*
 * Adds a bookmark of one status for one account through the v2 API and turns the reply's boolean
 * into a Result. The request runs on Dispatchers.Default with an OAuth2 client that is refreshed
 * first if its token has expired. The call is wrapped in the view model's request profiler under a
 * fixed endpoint name.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentViewModelImpl
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import twitter4j.Status
import twitter4j.v2

class BookmarkActionUseCase(
    private val viewModel: PagerFragmentViewModelImpl,
    val mStatus: Status,
    val mAccountId: AccountId
) {
    enum class ResultType {
        Bookmarked,
        NotBookmarked,
    }

    data class Result(
        val type: ResultType
    )

    private val logger: MyLogger = viewModel.logger

    /**
     * Exceptions of the request propagate out of startAsync.
     */
    suspend fun startAsync(): Result {
        logger.dd("start")
        // Getting the client may refresh the token, so it happens inside the same background
        // block, before the request that uses it.
        val response = withContext(Dispatchers.Default) {
            val twitter = Twitter4JUtil.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(mAccountId)
            viewModel.lastTwitterRequestDelegate.withProfile("/twitter/AddBookmark", "addBookmark") {
                twitter.v2.addBookmark(mAccountId.value, mStatus.id)
            }
        }

        logger.dd("done[${response.result}], start after logic")

        // A false reply becomes NotBookmarked rather than an exception; only failures of the
        // request itself are thrown.
        return Result(if (response.result) ResultType.Bookmarked else ResultType.NotBookmarked)
    }
}
