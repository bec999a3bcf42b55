/*
 * Fetches the account's saved searches and, if any come back, sorts them newest first, stores them
 * on the fragment and shows the search select menu. loadAsync runs the request through
 * runWithTwitterInstanceFragment, using the delegate's rate-limited profiling wrapper. It then
 * passes the result on only if the fragment can still give a context.
 */
package com.fennoria.search_timeline_fragment_impl.usecase

import android.content.Context
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.ResponseList
import twitter4j.SavedSearch
import java.util.Collections

class LoadSavedSearchUseCase(private val f: SearchTimelineFragment) {
    private fun onPostExecuteWithContextFragment(result: ResponseList<SavedSearch>?, fragmentContext: Context, fragment: SearchTimelineFragment) {
        if (result == null) {
            // A null result means the fetch produced nothing, so a generic Twitter error toast is
            // shown instead of the menu.
            CoroutineUtil.showCommonTwitterErrorMessageToast(fragmentContext, null)
        } else {
            if (result.size > 0) {
                // ID順にソート(新しい順)
                Collections.sort(result) { a: SavedSearch, b: SavedSearch ->
                    val diff = b.id - a.id
                    // b.id - a.id is a Long, so it is clamped into Int range rather than cast
                    // directly. For example, a difference of 5,000,000,000 becomes Int.MAX_VALUE,
                    // which keeps its sign and so keeps the descending order.
                    if (diff < Int.MIN_VALUE) {
                        Int.MIN_VALUE
                    } else if (diff > Int.MAX_VALUE) {
                        Int.MAX_VALUE
                    } else {
                        diff.toInt()
                    }
                }

                // 取得済みリストとして覚えておく
                fragment.setMLastLoadedSavedSearchList(result)

                // 検索選択メニューを表示
                fragment.showSearchSelectMenu(result)
            }
        }
        // This runs on every path, including the null-result error path and an empty list.
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    suspend fun loadAsync() {
        val result = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading...") {
            val twitterRequestDelegate = f.pagerFragmentViewModel.lastTwitterRequestDelegate
            twitterRequestDelegate.withProfileRateLimit(null, "getSavedSearches", true) {
                it.savedSearches
            }
        }
        val context = safeGetContext(f) ?: return
        onPostExecuteWithContextFragment(result = result, fragmentContext = context, fragment = f)
    }
}
