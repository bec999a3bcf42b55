/*
 * Loads one page of users for a friend-style pane (list members, list subscribers, follows,
 * followers or blocks) and hands it to the fragment. startAsync runs the request through
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment, then passes the page and the fragment's
 * context to the post-processing step. The request is chosen by pane type and wrapped in the view
 * model's rate-limit delegate. A page is dropped if the current job has stopped running.
 * Post-processing updates the list, refresh state and unread count, and may store follow or
 * follower pages in the user data store; mCursor is used for both the request and the list update.
 */
package com.fennoria.timeline_fragment_impl.friend.usecase

import android.content.Context
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.friend.FriendTimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.User

/**
 * フォロー・フォロワー等のユーザー一覧取得処理
 */
class FriendLoadUseCase(
    private val fragment: FriendTimelineFragment,
    private val mCursor: Long,
) {
    private val logger = fragment.logger

    /**
     * Returns null in three cases: the pane type matches no request, the request yields null, or
     * the job is no longer running when the page arrives.
     */
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): PagableResponseList<User>? {
        val paneInfo = fragment.paneInfo
        val viewModel = fragment.pagerFragmentViewModel

        var result: PagableResponseList<User>? = null
        when (paneInfo.type) {
            PaneType.TW_LIST_MEMBER -> {
                val listId = paneInfo.param.listId
                result = viewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/LIST_MEMBER",
                    "getUserListMembers"
                ) {
                    twitter.getUserListMembers(listId, mCursor)
                }
            }
            PaneType.TW_LIST_SUBSCRIBERS -> {
                val listId = paneInfo.param.listId
                result = viewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                    "/twitter/LIST_SUBSCRIBERS",
                    "getUserListSubscribers"
                ) {
                    twitter.getUserListSubscribers(listId, mCursor)
                }
            }
            else -> {
                // Uses the pane's own screen name first and falls back to the tab account's;
                // either may be null.
                val userScreenName =
                    (paneInfo.param.screenName ?: viewModel.getTabAccountScreenNameWIN()?.screenName)?.screenName

                // The page size is read from TPConfig and is passed only to the follow and
                // follower requests.
                val tweetGetCount = TPConfig(logger).tweetGetCount
                when (paneInfo.type) {
                    PaneType.TW_FOLLOW -> {
                        result = viewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                            "/twitter/FOLLOW",
                            "getFriendsList"
                        ) {
                            twitter.getFriendsList(
                                userScreenName, mCursor, tweetGetCount
                            )
                        }
                    }
                    PaneType.TW_FOLLOWER -> {
                        result = viewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                            "/twitter/FOLLOWER",
                            "getFollowersList"
                        ) {
                            twitter.getFollowersList(
                                userScreenName, mCursor, tweetGetCount
                            )
                        }
                    }
                    PaneType.TW_BLOCKS -> {
                        result = viewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                            "/twitter/BLOCKS",
                            "getBlocksList"
                        ) {
                            // This request takes neither mCursor nor the page size.
                            twitter.blocksList
                        }
                    }
                    else -> {}
                }
            }
        }

        if (result == null) {
            logger.i("result is null")
        } else {
            // Checked after the request returns, so a page fetched for a job that has since
            // stopped is not shown.
            if (fragment.pagerFragmentViewModel.isCurrentJobRunning()) {
                return result
            } else {
                logger.i("task canceled")
            }
        }
        return null
    }

    private fun onPostExecuteWithContextFragment(resultList: PagableResponseList<User>?, context: Context) {
        if (resultList != null) {
            // The load time is recorded before the foreground check, so a page loaded while in the
            // background still updates it.
            fragment.pagerFragmentViewModel.setLastLoadedTime()
        }

        // バックグランドになったかどうかを判定
        val pane = fragment.fennoRiaActivity
        // In the background nothing else runs: no toast, no refresh-indicator change, no list
        // update and no save.
        if (pane == null || !pane.mIsForeground) {
            logger.ww("バックグラウンドなので終了する")
            return
        }

        if (resultList == null) {
            // A null page here may come from a failure, an unmatched pane type or a stopped job,
            // and each case shows the same toast.
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
        }

        // The refresh indicator is cleared whether or not the page loaded.
        fragment.setSwipeRefreshLayoutRefreshing(false)

        // リスト表示する
        fragment.reflectNewUserDataToList(resultList, mCursor)
        // 未読件数を更新
        fragment.mainActivityViewModel.unreadCountUpdated.call()

        // Only panes with their own screen name are saved. The page must belong to the tab account
        // itself, so another user's follows or followers are never stored.
        val screenName = fragment.paneInfo.param.screenName ?: return
        if (screenName != fragment.pagerFragmentViewModel.getTabAccountScreenNameWIN()?.screenName) {
            return
        }
        when (fragment.paneType) {
            PaneType.TW_FOLLOW -> {
                if (resultList != null) {
                    // Runs the save on Dispatchers.Default and waits 300 ms first, so it does not
                    // compete with the list update on the main thread.
                    fragment.launch(Dispatchers.Default) {
                        // DBに保存
                        delay(300)
                        val startTime = System.currentTimeMillis()
                        val insertCount = fragment.userInfoDataStore.saveUsers(resultList)
                        logger.ddWithElapsedTime("saved, inserted=[$insertCount" + "records] elapsed[{elapsed}ms]", startTime)
                    }
                }
            }
            PaneType.TW_FOLLOWER -> {
                if (resultList != null) {
                    fragment.launch(Dispatchers.Default) {
                        // DBに保存
                        delay(300)
                        val startTime = System.currentTimeMillis()
                        val insertCount = fragment.userInfoDataStore.saveUsers(resultList)
                        logger.ddWithElapsedTime("saved, inserted=[$insertCount" + "records] elapsed[{elapsed}ms]", startTime)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * ユーザー一覧の取得処理
     */
    suspend fun startAsync() {
        // Yields whatever doInBackgroundWithInstanceFragment returns, so null means no usable
        // page.
        val resultList = FragmentCoroutineUtil.runWithTwitterInstanceFragment(fragment, null) { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
        // If the fragment has no context, post-processing is skipped entirely, including recording
        // the load time.
        val context = fragment.safeGetContext() ?: return
        onPostExecuteWithContextFragment(resultList, context)
    }

}
