/*
 * Seeds the search-around-tweets timeline from a single target status. init looks for the status
 * in the in-memory cache, then in the repository. It appends a read status row, a
 * SearchAroundTweetsPagerListData row built from that status's time and author, and a bottom
 * spacer to the view model's list. It then notifies the list change and marks the DB load done.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.SearchAroundTweetsPagerListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.Status

class LoadInitialListForSearchAroundTweetsUseCase(private val f: TimelineFragment) {

    fun init() {
        // まず Status, User を取得し、リストに追加する
        val searchTargetStatusId = f.paneInfo.param.searchTargetStatusId
        var status = DBCache.sStatusCache.get(searchTargetStatusId) as Status?
        if (status == null) {
            // not found from cache, try to load from repository
            status = f.rawDataRepository.loadStatus(searchTargetStatusId)
            if (status == null) {
                MyLog.ee("status is null")
                // Returning here leaves the list empty and dbLoadState not done.
                return
            }
        }

        run {
            // add a status list row
            val listData: ListData = StatusListData(searchTargetStatusId, status)
            listData.readStatus = ListData.ReadStatus.Read
            listData.recordId = searchTargetStatusId
            f.viewModel.mStatusList.add(listData)
            // Only the status row's id is recorded in mLoadedIdSet; the pager row below shares the
            // id but is not tracked.
            f.viewModel.mLoadedIdSet.add(searchTargetStatusId)
        }

        run {
            // add a SearchAroundTweetsPagerListData row
            val createdAt = status.createdAt
            // A status with no user throws here, after the status row has already been added.
            val userId = status.user!!.id
            val screenName = ScreenName(status.user!!.screenName)

            val listData: ListData =
                SearchAroundTweetsPagerListData(searchTargetStatusId, createdAt, userId, screenName)
            f.viewModel.mStatusList.add(listData)
        }

        // add SpacerListData for padding bottom
        f.viewModel.statusListOperator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)

        f.viewModel.notifyListDataChanged()
        f.viewModel.dbLoadState.setDone()
    }
}
