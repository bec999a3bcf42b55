/*
 * Deletes the given saved search by its id on a Twitter instance supplied by
 * FragmentCoroutineUtil. The call is wrapped in lastTwitterRequestDelegate.withProfile with path
 * and method labels. deleteAsync returns what destroySavedSearch returns, or null when the helper
 * yields null, and leaves the fragment's cached list untouched.
 */
package com.fennoria.pf_search_timeline_fragment_impl.usecase

import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.SavedSearch
import twitter4j.Twitter

class DeleteSavedSearchUseCase(
    private val f: SearchTimelineFragment,
    val mSavedSearch: SavedSearch
) {
    private val logger: MyLogger = f.logger

    private fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        fragment: SearchTimelineFragment
    ): SavedSearch? {
        logger.dd("delete saved search[" + mSavedSearch.id + "][" + mSavedSearch.name + "]")
        val deletedSavedSearch = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
            "/twitter/DeleteSavedSearch",
            "destroySavedSearch"
        ) {
            // Only the id identifies the target; the name is used just for the log line.
            twitter.destroySavedSearch(mSavedSearch.id)
        }
        return deletedSavedSearch
    }

    // Twitterからの引数指定の保存済み検索削除処理
    suspend fun deleteAsync(): SavedSearch? =
        FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            doInBackgroundWithInstanceFragment(it, f)
        }
}
