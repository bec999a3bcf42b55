/*
 * Runs one user search for mQuery and mPage. The Twitter call runs inside
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment, and the result is then applied to the
 * fragment only if a context can still be obtained. A null response stands for either a failed
 * request or a cancelled job. It is still passed on, so in the foreground an error toast, the
 * refresh-indicator reset and the list update all run.
 */
package com.fennoria.timeline_fragment_impl.search_user.usecase

import android.content.Context
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.search_user.SearchUserTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.User

class SearchUserUseCase(
    private val f: SearchUserTimelineFragment,
    val mQuery: String,
    val mPage: Int,
) {
    private val logger: MyLogger = f.logger

    suspend fun searchAsync() {
        val response = FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) {
            // 探す
            doInBackgroundWithInstanceFragment(it, f)
        }

        // When safeGetContext yields null, the response is dropped without touching the fragment's
        // UI.
        val context = safeGetContext(f) ?: return
        onPostExecuteWithContextFragment(response, context, f)
    }

    private fun doInBackgroundWithInstanceFragment(twitter: Twitter, fragment: SearchUserTimelineFragment): ResponseList<User>? {
        val result = fragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/${fragment.paneInfo.type}", "searchUsers") {
            twitter.searchUsers(mQuery, mPage)
        }
        if (result == null) {
            logger.i("result is null")
            return null
        }
        // A response that arrives after the view model's current job has stopped is discarded as
        // null, so a stale page is not shown.
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning.not()) {
            logger.i("task canceled")
            return null
        }
        return result
    }

    private fun onPostExecuteWithContextFragment(users: ResponseList<User>?, context: Context, fragment: SearchUserTimelineFragment) {
        if (users != null) {
            // The last-loaded time is stamped only on success, and this happens even when the
            // activity is in the background.
            fragment.pagerFragmentViewModel.setLastLoadedTime()
        }
        // In the background the method returns here, so neither the refresh indicator nor the list
        // is touched.
        if (fragment.fennoRiaActivity?.mIsForeground != true) {
            logger.ww("バックグラウンドなので終了する")
            return
        }
        // 通信エラー表示
        if (users == null) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
        }

        // 更新中表示終了
        fragment.setSwipeRefreshLayoutRefreshing(false)

        // ユーザ一覧の設定
        fragment.reflectNewUserDataToList(users, mQuery, mPage)

        // Update Unread Count
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

}
