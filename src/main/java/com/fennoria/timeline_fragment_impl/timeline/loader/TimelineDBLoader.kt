package com.fennoria.timeline_fragment_impl.timeline.loader

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.PagingListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.PaneType
import com.fennoria.domain.RowType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.DeletableTabRecordsChecker
import com.fennoria.timeline_fragment_impl.timeline.usecase.LoadInitialListForSearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.LoadInitialRetweetedUsersUseCase
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Paging
import twitter4j.Status

/**
 * The first load of a timeline page: the rows kept in the page store for this tab, with a pager
 * below them for older rows. A page with nothing stored starts its first network load.
 */
class TimelineDBLoader(private val f: TimelineFragment) {
    private val logger = f.logger

    fun start() {
        val paneInfo = f.paneInfo
        // Panes whose first rows are built from one known status.
        if (paneInfo.type == PaneType.TW_RT_USERS) {
            LoadInitialRetweetedUsersUseCase(f).load()
            f.viewModel.dbLoadState.setDone()
            return
        }
        if (paneInfo.param.searchTargetStatusId != -1L) {
            LoadInitialListForSearchAroundTweetsUseCase(f).init()
            return
        }
        if (!f.viewModel.dbLoadState.setRunning()) {
            logger.ww("多重実行防止のため終了")
            return
        }
        f.coroutineTarget.launch {
            val loaded = if (paneInfo.isDBStorableType()) loadDbAsync() else 0
            f.viewModel.dbLoadState.setDone()
            f.mainActivityViewModel.unreadCountUpdated.call()
            if (loaded == 0) {
                logger.dd("DBがないのでロードする")
                f.doReload()
            } else {
                // the page store's old rows and old user info are trimmed once the page has its rows
                DeletableTabRecordsChecker(f, paneInfo.tabKey).startAsync()
            }
        }
    }

    /**
     * Replaces the list with the stored rows; returns how many statuses were found.
     */
    suspend fun loadDbAsync(): Int {
        val statuses = FragmentCoroutineUtil.dbLoading(f.pagerFragmentViewModel, { f.viewModel.dbLoadState.setNotYet() }) {
            withContext(Dispatchers.IO) {
                f.pagerFragmentViewModel.delayForInitialDBLoad(f.mainActivityViewModel)
                val tabId = f.pagerFragmentViewModel.getTabIdOrCreate() ?: return@withContext emptyList<Status>()
                TabRecordLoader(logger).loadTabRecords(f.paneInfo, tabId)
                    .filter { it.rowType == RowType.STATUS }
                    .mapNotNull { f.rawDataRepository.loadStatus(it.did) }
            }
        }
        logger.dd("loaded [${statuses.size}]")
        if (statuses.isEmpty()) return 0

        val operator = f.viewModel.statusListOperator
        operator.clear()
        statuses.forEach {
            val listData = StatusListData(it)
            listData.readStatus = ListData.ReadStatus.Read
            operator.add(listData)
        }
        // さらに読み込む
        val paging = Paging(1, TPConfig(logger).tweetGetCount + 1)
        paging.maxId = statuses.last().id
        operator.add(PagingListData(paging))
        operator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        f.viewModel.notifyListDataChanged()

        // 前回の位置に戻す
        val lastId = f.viewModel.getMLastRecyclerViewDataId()
        val index = f.viewModel.mStatusList.indexOfFirst { it.id == lastId }
        if (index >= 0) f.mRecyclerViewPresenter.scrollToPositionWithOffset(index, f.viewModel.getMLastRecyclerViewY())
        return statuses.size
    }
}
