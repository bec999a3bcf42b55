/*
 * Retweets one status for one account off the main thread and maps the outcome to a Result.
 * startAsync runs doRetweet on Dispatchers.Default inside FragmentCoroutineUtil.networkLoading.
 * doRetweet records the call through the pager view model's request delegate and saves the
 * returned status through the fragment's view model. A 403 becomes AlreadyRetweeted, a 401 with
 * error code 136 becomes Blocked, and every other failure is rethrown.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.HttpResponseCode
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class RetweetActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId,
) {
    private val logger = f.logger

    @Throws(TwitterException::class)
    private fun doRetweet(twitter: Twitter): Status {
        val method = "retweetStatus"
        val endpoint = "/twitter/Retweet"

        // The status returned by withProfile is saved with saveToDatabaseForReplaceAction before
        // it is returned, so the stored row is written before startAsync can report Retweeted.
        val result = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(endpoint, method) {
            // リツイート
            twitter.retweetStatus(mStatus.id)
        }
        f.viewModel.saveToDatabaseForReplaceAction(result)
        return result
    }

    suspend fun startAsync(): Result {
        logger.dd("start")
        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.Default) {
                    // スレッドに切り替え
                    // リツイート
                    doRetweet(Twitter4JUtil.getTwitterInstance(mAccountId))
                }
            }

            // リツイートしました
            logger.dd("done, start after logic")
            // yield lets cancellation of the calling coroutine surface before a result is
            // returned; a CancellationException raised here falls into the Throwable branch, where
            // it is logged and rethrown.
            yield()

            return Result.Retweeted
        } catch (e: TwitterException) {
            logger.w(e)
            // リツイートに失敗しました！
            yield()
            // For example, status 403 gives AlreadyRetweeted whatever the error code, and 401 with
            // error code 136 gives Blocked. A 401 with another code, or a 500, is rethrown to the
            // caller without passing through the Throwable branch, because an exception thrown
            // inside a catch clause is not caught by its sibling clauses.
            return when {
                e.statusCode == HttpResponseCode.FORBIDDEN -> {
                    // すでにリツイートしていたケース
                    Result.AlreadyRetweeted
                }

                e.statusCode == HttpResponseCode.UNAUTHORIZED -> {
                    when (e.errorCode) {
                        136 -> Result.Blocked
                        else -> throw e
                    }
                }
                else -> throw e
            }
        } catch (e: Throwable) {
            // Non-Twitter failures, including those from networkLoading or from the Twitter
            // instance lookup, are logged at error level and rethrown unchanged.
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    enum class Result {
        Retweeted,
        AlreadyRetweeted,
        Blocked // TwitterException: blocked me?
    }
}
