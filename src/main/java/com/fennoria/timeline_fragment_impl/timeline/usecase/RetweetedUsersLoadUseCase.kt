/*
 * Fetches the retweets of one status id with a Twitter instance supplied by
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment and wraps the request in the delegate's
 * rate-limit profiling. The returned statuses are written to the raw data repository as STATUS
 * rows before they are handed back. When the request yields null, nothing is saved and null is
 * returned.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.RowType
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.repository.TwitterRepository
import twitter4j.ResponseList
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class RetweetedUsersLoadUseCase(
    private val f: TimelineFragment,
    private val mTargetStatusId: Long,
) {
    private val logger = f.logger

    @Throws(TwitterException::class)
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: TimelineFragment): ResponseList<Status>? {
        // The profile label includes the fragment's paneType, so each pane gets its own entry. The
        // result is nullable and is checked below.
        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
            "/twitter/${fragment.paneType}", "getRetweets"
        ) {
            twitter.getRetweets(mTargetStatusId)
        }

        if (result == null) {
            logger.i("result is null")
            return null
        }

        // DB保存
        saveToDatabase(result)

        return result
    }

    private fun saveToDatabase(result: ResponseList<Status>) {
        // callTime is the start point for the elapsed milliseconds logged after the dump info is
        // gathered.
        val callTime = System.currentTimeMillis()

        val dumpInfoList = TwitterRepository.gatherStatusDumpInfo(result)
        logger.ddWithElapsedTime("dumpInfo gathered [${dumpInfoList.size}] elapsed[{elapsed}ms]", callTime)
        f.rawDataRepository.saveStatuses(dumpInfoList, RowType.STATUS)
    }

    suspend fun loadAsync(): ResponseList<Status>? {
        // The lambda uses f both as the fragment for profiling and, through saveToDatabase, as the
        // owner of the repository.
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter: Twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }
}
