/*
 * Removes the account's like from a tweet and returns the tweet as fetched again afterwards.
 * startAsync runs doUnlike on Dispatchers.IO inside the fragment's network-loading wrapper and
 * maps the outcome to a Result. A not-found TwitterException becomes AlreadyUnliked, and every
 * other failure is rethrown. doUnlike sends the unlike through the view model's request-profiling
 * delegate, then saves the refetched tweet for replacement; on not-found it saves the unchanged
 * mStatus first.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.v2

class UnlikeActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: twitter4j.Status,
    private val mAccountId: AccountId,
) {
    private val logger: MyLogger = f.logger

    data class Result(
        val type: ResultType,
        val updatedStatus: Status?,
    )

    enum class ResultType {
        Unliked,
        AlreadyUnliked,
    }

    /**
     * Success gives Unliked with the refetched status, while AlreadyUnliked always carries a null
     * status.
     */
    suspend fun startAsync(): Result {
        return kotlin.runCatching {
            logger.dd("start")
            val actionResultStatus = FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    doUnlike(Twitter4JUtil.getTwitterInstance(mAccountId))
                }
            }
            logger.dd("done, start after logic")
            // A cancellation thrown by yield is caught by runCatching, logged in the else branch
            // and rethrown.
            yield()
            Result(ResultType.Unliked, actionResultStatus)
        }.getOrElse { exception ->
            when (exception) {
                is TwitterException -> {
                    logger.w(exception)
                    yield()
                    if (exception.resourceNotFound()) {
                        // すでにLikeしていないツイートをUnlikeしようとした
                        return Result(ResultType.AlreadyUnliked, null)
                    } else {
                        throw exception
                    }
                }
                else -> {
                    logger.ee("catch")
                    logger.ee(exception)
                    throw exception
                }
            }
        }
    }

    private suspend fun doUnlike(twitter: Twitter): Status {
        try {
            val res = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/UnlikeTweet", "unlikeTweet") {
                // The unlike targets the id from getRetweetedStatusOrStatus, but the refetch below
                // uses mStatus.id as given.
                twitter.v2.unlikeTweet(mAccountId.value, getRetweetedStatusOrStatus(mStatus).id)
            }
            if (res.result) {
                delay(200)
                val resultStatus = twitter.showStatus(mStatus.id)
                f.viewModel.saveToDatabaseForReplaceAction(resultStatus)
                return resultStatus
            } else {
                val message = "Failed to do unlike action: rateLimit[${res.rateLimitStatus}]"
                throw TwitterException(message)
            }
        } catch (e: TwitterException) {
            // The unchanged mStatus is saved for replacement before the exception goes up, where
            // startAsync maps it to AlreadyUnliked.
            if (e.resourceNotFound()) {
                f.viewModel.saveToDatabaseForReplaceAction(mStatus)
            }
            throw e
        }
    }
}
