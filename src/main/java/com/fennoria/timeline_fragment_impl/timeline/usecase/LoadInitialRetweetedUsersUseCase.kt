/*
 * Builds the first screen of a retweeted-users timeline for one status. The status comes from the
 * in-memory cache, or from the repository on a miss. A status row, a loader row in its loading
 * state and a dummy spacer are added to the view model's list. Retweeters are then fetched in a
 * fragment coroutine and merged into the list. A status that cannot be found shows a failure toast
 * and finishes the activity. A failed fetch only clears the loader rows' loading flag.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.widget.Toast
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import kotlinx.coroutines.delay

internal class LoadInitialRetweetedUsersUseCase(private val f: TimelineFragment) {
    private val logger = f.logger
    // *************************************************************************
    //
    // main routine
    //
    // *************************************************************************
    fun load() {
        val statusId = f.paneInfo.param.statusId
        logger.dd("[$statusId]")
        // -1 stands for "no status id", so nothing is added to the list and no fetch starts.
        if (statusId == -1L) {
            logger.ee("no status id(null)")
            return
        }
        var status = DBCache.sStatusCache.get(statusId)
        if (status == null) {
            // The repository is consulted only when the cache misses; if both give null, the
            // screen cannot be built.
            status = f.rawDataRepository.loadStatus(statusId)
            if (status == null) {
                logger.ee("status is null")
                Toast.makeText(f.activity, R.string.common_failed_message, Toast.LENGTH_SHORT).show()
                val activity = f.activity
                activity?.finish()
                return
            }
        }
        // add status
        f.viewModel.mStatusList.add(StatusListData(status.id, status))
        f.viewModel.mLoadedIdSet.add(status.id)

        // add loader row
        val listData: ListData = OneStatusLoaderListData(status.id)
        // The loader row starts out loading; on a failed fetch,
        // setAllPagerObjectsNotLoading(ONE_STATUS_LOADER) clears this flag.
        listData.pagerLoading = true
        f.viewModel.mStatusList.add(listData)

        f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        // This block runs asynchronously. The notifyListDataChanged at the end of load() shows the
        // status, loader and spacer rows without waiting for the retweeters.
        f.coroutineTarget.launch {
            delay(100)
            // read retweeters
            val retweetedUserLoadUseCase = RetweetedUsersLoadUseCase(f, statusId)
            val result = retweetedUserLoadUseCase.loadAsync()
            // If the fragment no longer has a context, the result is dropped and the refresh
            // indicator is left untouched.
            val context = f.safeGetContext() ?: return@launch
            logger.dd("result[" + (if (result != null) result.size else null) + "]")
            if (result != null)
                f.pagerFragmentViewModel.setLastLoadedTime()         // if result is null, loading not completed
            f.setSwipeRefreshLayoutRefreshing(false)
            // A null result counts as a failure. An empty list does not: it still records the load
            // time and goes through the reflect and page steps.
            if (result == null) {
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.ONE_STATUS_LOADER)
            } else {
                f.viewModel.statusListOperator.reflectRetweetedUsersToList(
                    result,
                    f.mainActivityViewModel
                )
                f.viewModel.notifyListDataChanged()
                // The same result list is passed on for page creation and then an unread-count
                // update is signalled, only after the rows have been reflected and notified.
                f.mainActivityViewModel.addPagesForRetweetedUsers(result)
                f.mainActivityViewModel.unreadCountUpdated.call()
            }
        }
        f.viewModel.notifyListDataChanged()
    }
}
