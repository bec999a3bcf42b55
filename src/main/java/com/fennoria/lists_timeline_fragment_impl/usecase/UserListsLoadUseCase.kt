/*
 * Loads the user's Twitter lists or list memberships for a lists pane and shows them in the
 * fragment's list. load starts a coroutine on the fragment and runs fetchUserLists on the IO
 * dispatcher inside the fragment's network-loading wrapper. It then updates the last-loaded time,
 * the refresh indicator and the list contents. fetchUserLists picks the API call from the pane
 * type and wraps it in the pager view model's per-profile rate-limit delegate. It also saves the
 * raw JSON of a usable result to the pane's cache file.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.domain.PaneType
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.ResponseList
import twitter4j.Twitter
import twitter4j.TwitterObjectFactory
import twitter4j.UserList

class UserListsLoadUseCase(private val f: ListsFragment) {
    private val logger = f.logger

    /**
     * Returns null if the pane type is neither list type, if the request gives null, or if the
     * pager's current job is no longer running.
     */
    private fun fetchUserLists(twitter: Twitter): ResponseList<UserList>? {
        val paneInfo = f.paneInfo
        val screenName = paneInfo.param.screenName
        val result = when (paneInfo.type) {
            PaneType.TW_LISTS -> {
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LISTS", "getUserLists") {
                    // Without a screen name in the pane parameters, the tab account's id
                    // identifies the user.
                    if (screenName != null) {
                        MyLog.d("getUserLists[$screenName]")
                        twitter.getUserLists(screenName.screenName, true)
                    } else {
                        MyLog.d("getUserLists[${f.pagerFragmentViewModel.tabAccountIdWIN}]")
                        twitter.getUserLists(f.pagerFragmentViewModel.tabAccountIdWIN.accountId.value, true)
                    }
                }
            }
            PaneType.TW_LISTS_MEMBERSHIPS -> {
                f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit("/twitter/LISTS_MEMBERSHIPS", "getUserListMemberships") {
                    // lists[list_memberships]
                    if (screenName != null) {
                        MyLog.d("getUserListMemberships[$screenName]")
                        // -1L is the starting cursor, so only the first page of memberships is
                        // requested.
                        twitter.getUserListMemberships(screenName.screenName, -1L)
                    } else {
                        MyLog.d("getUserListMemberships[${f.pagerFragmentViewModel.tabAccountIdWIN}]")
                        twitter.getUserListMemberships(f.pagerFragmentViewModel.tabAccountIdWIN.accountId.value, -1L)
                    }
                }
            }
            else -> null
        }

        if (result == null) {
            MyLog.i("result is null")
            return null
        }

        // This check runs after the network call, so a result that arrives after cancellation is
        // neither cached nor returned.
        if (!f.pagerFragmentViewModel.isCurrentJobRunning()) {
            MyLog.i("task canceled")
            return null
        }

        // JSON情報を保存
        val cacheFilename = paneInfo.cacheFilename
        if (cacheFilename != null) {
            MyLog.d("UserListsLoadTask save: 保存 result[${result.size}]")
            val json = TwitterObjectFactory.getRawJSON(result)
            f.accountCacheFileDataStore.saveAsString(cacheFilename, json)
        }
        return result
    }

    fun load() {
        f.launch(f.coroutineContext) {
            try {
                val userLists = FragmentCoroutineUtil.networkLoading(f) {
                    withContext(Dispatchers.IO) {
                        val twitter = Twitter4JUtil.getTwitterInstance(f.tabAccountId)
                        fetchUserLists(twitter)
                    }
                }
                MyLog.dd("loaded[${userLists?.size}]")
                // Only a non-null result counts as a successful load for the last-loaded time.
                if (userLists != null) {
                    f.pagerFragmentViewModel.setLastLoadedTime()
                }
                // Gives cancellation a chance to take effect before any UI work.
                yield()

                // A null result still goes on to clear the list and is passed on as null, after
                // the common error message.
                if (userLists == null) {
                    FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, null)
                }

                f.setSwipeRefreshLayoutRefreshing(false)
                f.statusListOperator.clear()

                f.reflectNewUserListDataToList(userLists)

                f.mainActivityViewModel.unreadCountUpdated.call()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)
                // The error is shown only while the activity is in the foreground; otherwise it is
                // only logged.
                if (f.fennoRiaActivity?.mIsForeground == true) {
                    FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
                } else {
                    logger.ww("バックグラウンドなので終了する")
                }
            }
        }
    }
}
