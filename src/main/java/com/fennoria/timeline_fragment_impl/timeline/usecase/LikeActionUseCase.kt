/*
 * Likes one tweet for one account and returns the refreshed copy. startAsync runs doLike on
 * Dispatchers.Default inside the fragment's network-loading wrapper. doLike sends the like, waits,
 * reloads the tweet and stores it in the view model. The call returns Liked with the reloaded
 * status, or AlreadyLiked with no status when Twitter answers 403; every other error is logged and
 * rethrown.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.TwitterException
import twitter4j.v2

class LikeActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: twitter4j.Status,
    private val mAccountId: AccountId
) {
    private val logger = f.logger

    private suspend fun doLike(twitter: twitter4j.Twitter): twitter4j.Status {
        if (f.mainActivityViewModel.isSearchEdition) {
            throw IllegalStateException("ついぺんリサーチでは実行できません")
        }
        val r1 = f.pagerFragmentViewModel.lastTwitterRequestDelegate
            .withProfile("/twitter/LikeTweet", "likeTweet") {
                // The liked id comes from getRetweetedStatusOrStatus, while the reload below uses
                // mStatus.id itself.
                twitter.v2.likeTweet(mAccountId.value, mStatus.getRetweetedStatusOrStatus().id)
            }
        if (!r1.result) {
            val message = "Failed to do like action: rateLimit[${r1.rateLimitStatus}]"
            // This exception reaches startAsync's TwitterException handler like any API error.
            throw TwitterException(message)
        }
        // wait a little, then reload the tweet to get its updated state
        delay(200)
        // Reloading by the row's own id means the saved status replaces the row that was shown.
        val updatedStatus = twitter.showStatus(mStatus.id)
        f.viewModel.saveToDatabaseForReplaceAction(updatedStatus)
        return updatedStatus
    }

    data class Result(
        val type: ResultType,
        val updatedStatus: twitter4j.Status?,
    )

    enum class ResultType {
        Liked,
        AlreadyLiked,
    }

    suspend fun startAsync(): Result {
        try {
            logger.dd("start")
            val status = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)
                    doLike(twitter)
                }
            }
            logger.dd("done, start after logic")
            // yield checks for cancellation after the network work, before a result is handed
            // back.
            yield()
            return Result(ResultType.Liked, status)
        } catch (e: TwitterException) {
            logger.w(e)
            yield()
            // Only HTTP 403 becomes AlreadyLiked; a rethrow from this block skips the Throwable
            // handler below, so it is not logged again with ee.
            return if (e.statusCode == 403) {
                Result(ResultType.AlreadyLiked, null)
            } else {
                throw e
            }
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }
}
