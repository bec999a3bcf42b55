/*
 * Fetches the account's saved searches, sorts them newest first, and gives them to the search
 * fragment's cache and selection menu. loadAsync runs the request through FragmentCoroutineUtil
 * with a "Loading..." label. It then passes the result to onPostExecuteWithContextFragment, but
 * only if the fragment still has a context.
 */
package com.fennoria.pf_search_timeline_fragment_impl.usecase

import android.content.Context
import com.fennoria.search_timeline_fragment_impl.SearchTimelineFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import java.util.Collections
import twitter4j.ResponseList
import twitter4j.SavedSearch

class LoadSavedSearchUseCase(private val f: SearchTimelineFragment) {

    private fun onPostExecuteWithContextFragment(
        fetchResult: ResponseList<SavedSearch>?,
        context: Context,
        fragment: SearchTimelineFragment
    ) {
        // A null result shows the common error message without an exception. An empty list is
        // neither cached nor shown, so the previous menu and cache remain.
        if (fetchResult == null) {
            // 例外発生
            CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
        } else {
            // 保存検索の取得に成功

            // IDの降順でソートする（新しい順）
            if (fetchResult.size > 0) {
                // Subtracting lhs from rhs orders ids from high to low. Clamping stops large gaps
                // from changing sign when narrowed to Int; for example, a gap of 5,000,000,000
                // becomes Int.MAX_VALUE.
                Collections.sort(fetchResult) { lhs, rhs ->
                    (rhs.id - lhs.id).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
                }
                // 候補更新
                fragment.mLastLoadedSavedSearchList = fetchResult
                // Spinnerのデータ設定
                fragment.showSearchSelectMenu(fetchResult)
            }
        }

        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    suspend fun loadAsync(): Unit {
        val fetchResult = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading...") { twitter ->
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                null,
                "getSavedSearches",
                true
            ) {
                twitter.savedSearches
            }
        }

        val context = f.safeGetContext() ?: return

        onPostExecuteWithContextFragment(fetchResult, context, f)
    }
}
