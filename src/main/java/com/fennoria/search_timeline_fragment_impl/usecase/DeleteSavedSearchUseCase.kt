/*
 * Deletes one saved search through the Twitter client. deleteAsync hands the fragment to
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment, which supplies a Twitter instance to the
 * private worker. The worker wraps destroySavedSearch in the fragment's last request delegate
 * under a profiling label.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.SavedSearch
import twitter4j.Twitter
import twitter4j.TwitterException

class DeleteSavedSearchUseCase(private val f: SearchTimelineFragment, val mSavedSearch: SavedSearch) {
    private val logger: MyLogger = f.logger
    @Throws(TwitterException::class)
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: SearchTimelineFragment): SavedSearch {
        logger.dd("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
        val twitterRequestDelegate = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate
        return twitterRequestDelegate.withProfile(
            "/twitter/DeleteSavedSearch", "destroySavedSearch"
        ) { twitter.destroySavedSearch(mSavedSearch.id) }
    }

    suspend fun deleteAsync(): SavedSearch {
        // The null argument sits where the load use case passes its "Loading..." message.
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }
}
