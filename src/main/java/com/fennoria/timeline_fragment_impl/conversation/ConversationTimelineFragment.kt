package com.fennoria.timeline_fragment_impl.conversation

import android.view.View
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.OneStatusLoaderListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_impl.conversation.presenter.FutureReplyPresenter
import com.fennoria.timeline_fragment_impl.conversation.repository.OneStatusTwitterDataStore
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter

/**
 * The conversation of one tweet (paneInfo.param.statusId): the tweets it replies to, read one by
 * one through loader rows, and the later replies found by a search on refresh. The rows are not
 * kept in the page store. With TPConfig.showConversationFromBottom the list reads oldest first
 * (ancestors above, replies below); otherwise newest first.
 */
class ConversationTimelineFragment : TimelineFragment() {

    private val futureReplyPresenter by lazy { FutureReplyPresenter(this) }

    private val targetStatusId: Long
        get() = paneInfo.param.statusId

    /**
     * No tab records: the rows start from the target tweet, once per page (see DBLoadState).
     */
    override fun doStartInitialDBLoader() {
        if (targetStatusId == -1L) {
            logger.ee("no status id")
            return
        }
        viewModel.dbLoadState.setDone()
        val loader = OneStatusLoaderListData(targetStatusId)
        loader.pagerLoading = true
        viewModel.statusListOperator.add(loader)
        viewModel.statusListOperator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        coroutineTarget.launch {
            loadStatusChain(loader)
            // The later replies are searched once the target is shown.
            onRefresh()
        }
    }

    /**
     * Builds the conversation again from the target tweet.
     */
    override fun doForceReload(): Boolean {
        viewModel.statusListOperator.clear()
        doStartInitialDBLoader()
        return true
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        if (data is OneStatusLoaderListData) {
            firePager(data, position)
        } else {
            super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun firePager(data: ListData, position: Int) {
        if (data !is OneStatusLoaderListData || data.pagerLoading) return
        data.pagerLoading = true
        notifyPagerItemChanged(position)
        coroutineTarget.launch {
            loadStatusChain(data)
        }
    }

    /**
     * Replaces the loader row with its status, then goes on with the status it replies to, up to
     * AUTO_LOAD_COUNT tweets; a loader row stays for the rest.
     */
    private suspend fun loadStatusChain(firstLoader: OneStatusLoaderListData) {
        var loader = firstLoader
        for (count in 0 until AUTO_LOAD_COUNT) {
            val status = loadOneStatus(loader.inReplyToStatusId)
            val index = viewModel.mStatusList.indexOf(loader)
            if (status == null || index < 0) {
                loader.pagerLoading = false
                viewModel.notifyListDataChanged()
                return
            }
            viewModel.mStatusList.removeAt(index)
            viewModel.statusListOperator.appendStatus(index, status)

            val inReplyToStatusId = status.inReplyToStatusId
            if (inReplyToStatusId <= 0 || viewModel.mLoadedIdSet.contains(inReplyToStatusId)) {
                break
            }
            // The tweet replied to is older: above the row when reading from the bottom, else below.
            loader = OneStatusLoaderListData(inReplyToStatusId)
            loader.pagerLoading = count + 1 < AUTO_LOAD_COUNT
            viewModel.statusListOperator.add(if (TPConfig.showConversationFromBottom.value) index else index + 1, loader)
            viewModel.notifyListDataChanged()
        }
        viewModel.notifyListDataChanged()
        mainActivityViewModel.unreadCountUpdated.call()
    }

    private suspend fun loadOneStatus(statusId: Long): Status? {
        (DBCache.sStatusCache.get(statusId) ?: rawDataRepository.loadStatus(statusId))?.let { return it }

        val result = OneStatusTwitterDataStore(this, statusId).fetchAsync()
        if (result.status == null && pagerFragmentViewModel.isFragmentAlive) {
            if (result.privateAccount) {
                logger.ww("protected account's tweet[$statusId]")
            }
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, result.exception)
        }
        return result.status
    }

    override fun onRefresh() {
        val target = viewModel.mStatusList.firstOrNull { it.id == targetStatusId } as? StatusListData
        val targetStatus = target?.status
        if (targetStatus == null) {
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        coroutineTarget.launch {
            val replies = FragmentCoroutineUtil.runWithTwitterInstanceFragment(this@ConversationTimelineFragment, null) { twitter ->
                searchFutureReplies(twitter, targetStatus)
            }
            setSwipeRefreshLayoutRefreshing(false)
            if (replies != null) {
                pagerFragmentViewModel.setLastLoadedTime()
                futureReplyPresenter.removeExistingFutureTweets(targetStatus.id)
                futureReplyPresenter.reflectToList(replies)
            }
        }
    }

    /**
     * The tweets after the target that reply to it or to one of its replies, newest first.
     */
    private fun searchFutureReplies(twitter: Twitter, targetStatus: Status): ArrayList<Status> {
        val screenName = targetStatus.user?.screenName ?: return ArrayList()
        val query = Query("to:$screenName")
        query.sinceId = targetStatus.id
        query.count = 100
        val found = pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile("/twitter/${paneType}", "search") {
            twitter.search(query)
        }.tweets

        // Oldest first, so a reply to a reply joins after its parent.
        val conversationIds = hashSetOf(targetStatus.id)
        val replies = ArrayList<Status>()
        found.sortedBy { it.id }.forEach { status ->
            if (conversationIds.contains(status.inReplyToStatusId)) {
                conversationIds.add(status.id)
                DBCache.sStatusCache.put(status.id, status)
                replies.add(0, status)
            }
        }
        logger.dd("searched[${found.size}] replies[${replies.size}]")
        return replies
    }

    companion object {
        private const val AUTO_LOAD_COUNT = 10
    }
}
