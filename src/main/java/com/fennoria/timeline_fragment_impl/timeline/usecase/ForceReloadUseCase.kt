/*
 * Force-reloads a timeline pane by wiping its cached data and then reloading it. start() runs the
 * wipe off the main thread under a progress dialog and a network-loading indicator. The wipe
 * deletes the pane's account cache file and clears the app and Coil image caches. It also deletes
 * the pane's stored tab records, plus pinned-tweet records for user-tweet panes. When the wipe
 * finishes, the shown list is emptied and doReload() fetches fresh data, unless the account
 * changed meanwhile. Failures other than cancellation are logged and shown as an error message.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.AppCache
import com.fennoria.core.util.AccountChangeDetector
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import coil.Coil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class ForceReloadUseCase(private val f: TimelineFragment) {
    private val logger = f.logger

    private fun doDeleteTableRecords(fragment: TimelineFragment) {
        fragment.pagerFragmentViewModel.tabIdOrCreate?.let {
            fragment.fennoRiaActivity?.databaseRepository?.deleteOldTabRecords(it, -1)
        }

        //ユーザツイートの場合ユーザツイート情報を削除する
        if (fragment.paneInfo.type == PaneType.TW_USER_TWEET) {
            fragment.fennoRiaActivity?.databaseRepository?.deleteOldUserPinnedTweetRecords(
                fragment.paneInfo.param.screenName
            )
        }
    }

    /**
     * Runs on Dispatchers.IO from start(); each step logs the time elapsed since the shared start
     * timestamp.
     */
    private fun doInBackgroundFragment(fragment: TimelineFragment): Void? {
        val start = System.currentTimeMillis()

        // delete account json cache
        deleteAccountCacheFile(fragment.paneInfo, fragment)
        logger.ddWithElapsedTime("cache file deleted[{elapsed}ms]", start)

        // load follow/follower ids if timeline is Follow/Follower
        when (fragment.paneInfo.type) {
            PaneType.TW_FOLLOW, PaneType.TW_FOLLOWER -> {
                val activity = fragment.fennoRiaActivity!!
                // Launched on the activity's scope and not awaited, so the id reload continues on
                // its own after this method returns.
                activity.lifecycleScope.launch {
                    activity.mainUseCaseProvider.autoLoadFollowFollowerIdsAsync(activity, true)
                }
                logger.ddWithElapsedTime("start force reload of friend/follower ids[{elapsed}ms]", start)
            }
            else -> Unit
        }

        // clear cache
        AppCache.clearAllCache()
        val context = fragment.requireContext()
        val imageLoader = Coil.imageLoader(context)
        imageLoader.memoryCache.clear()
        imageLoader.bitmapPool.clear()
        logger.ddWithElapsedTime("app all cache cleared[{elapsed}ms]", start)

        // Table records are deleted last, after every in-memory cache is cleared.
        doDeleteTableRecords(fragment)

        logger.ddWithElapsedTime("done[{elapsed}ms]", start)
        return null
    }

    fun start() {
        // Without a context no dialog can be shown, so the reload is skipped entirely.
        val context = f.safeGetContext() ?: return
        f.coroutineTarget.launch {
            logger.dd("start")
            try {
                // Created before the background work so the account at this point can be compared
                // with the one after it.
                val accountChangeDetector = AccountChangeDetector(f.accountProvider)
                CoroutineUtil.progressDialog(context, "Loading...") {
                    FragmentCoroutineUtil.networkLoading(f) {
                        withContext(Dispatchers.IO) {
                            doInBackgroundFragment(f)
                        }
                    }
                }
                logger.dd("done, start after logic")
                // If the account changed during the wipe, the list is left untouched and no reload
                // happens.
                if (accountChangeDetector.isAccountIdChanged()) return@launch
                yield()

                f.viewModel.statusListOperator.clear()
                f.viewModel.notifyListDataChanged()

                f.setSwipeRefreshLayoutRefreshing(false)
                logger.dd("** 削除完了後のリロード開始")
                f.doReload()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.ee("catch")
                logger.ee(e)

                FragmentCoroutineUtil.showCommonTwitterErrorMessageIfFragmentAlive(f, e)
            }
        }
    }

    companion object {
        /**
         * Does nothing when the pane has no cache filename.
         */
        fun deleteAccountCacheFile(paneInfo: PaneInfo, f: PagerFragmentImpl) {
            paneInfo.cacheFilename?.let {
                f.accountCacheFileDataStore.delete(it)
            }
        }
    }
}
