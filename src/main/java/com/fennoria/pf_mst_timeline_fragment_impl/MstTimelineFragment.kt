package com.fennoria.pf_mst_timeline_fragment_impl

import android.app.Activity
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.fennoria.db_api.DBCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MstNotificationListData
import com.fennoria.db_api.listdata.MstPagerListData
import com.fennoria.db_api.listdata.MstStatusListData
import com.fennoria.domain.MstPager
import com.fennoria.domain.RowType
import com.fennoria.domain.getBoostedStatusOrStatus
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.pf_mst_timeline_fragment_impl.fetcher.MstTimelineFetcher
import com.fennoria.pf_mst_timeline_fragment_impl.presenter.ShowEmojiReactionSubMenuPresenter
import com.fennoria.pf_mst_timeline_fragment_impl.presenter.ShowMstTweetClickMenuPresenter
import com.fennoria.pf_mst_timeline_fragment_impl.presenter.ShowMstTweetLongClickMenuPresenter
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ScrollPosChooser
import com.fennoria.timeline_repository.loader.TabRecordLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.Range
import mastodon4j.api.entity.Status
import org.koin.android.ext.android.inject

/**
 * The toot page of a Mastodon tab (home, local, federated, notifications, a user's toots,
 * favourites, bookmarks, a list, a conversation): rows come from the tab account's instance on
 * refresh, older ones through the pager row below them; a page-store tab starts with the rows it
 * kept, the others with a load from the instance.
 */
class MstTimelineFragment : TimelineFragment() {

    val emojiHelper: EmojiHelper by inject()

    /**
     * The toot the emoji picker was opened for (cached in DBCache.sMstStatusCache).
     */
    var emojiReactionTargetStatusId = -1L

    /**
     * The picker answers with the chosen emoji's name, which then goes on the target toot.
     */
    val emojiReactionPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val emojiName = result.data?.getStringExtra(EXTRA_EMOJI_NAME)
        val status = DBCache.sMstStatusCache[emojiReactionTargetStatusId]
        logger.dd("emoji picked[$emojiName] for[$emojiReactionTargetStatusId]")
        if (result.resultCode == Activity.RESULT_OK && emojiName != null && status != null) {
            ShowEmojiReactionSubMenuPresenter(this).startPutEmojiReaction(status, emojiName)
        }
    }

    override fun doStartInitialDBLoader() {
        if (!viewModel.dbLoadState.setRunning()) return
        coroutineTarget.launch {
            val loaded = paneInfo.isDBStorableType() && loadPageStoreAsync()
            viewModel.dbLoadState.setDone()
            if (!loaded) doReload()
        }
    }

    /**
     * The rows kept in the page store for this tab, with a pager row below them for older ones;
     * false when there are none.
     */
    private suspend fun loadPageStoreAsync(): Boolean {
        val rows = withContext(Dispatchers.IO) {
            val tabId = pagerFragmentViewModel.getTabIdOrCreate() ?: return@withContext emptyList<ListData>()
            TabRecordLoader(logger).loadTabRecords(paneInfo, tabId).mapNotNull {
                when (it.rowType) {
                    RowType.MST_STATUS -> rawDataRepository.loadMstStatus(it.did)?.let { s -> MstStatusListData(s) }
                    RowType.MST_NOTIFICATION -> rawDataRepository.loadMstNotification(it.did)?.let { n -> MstNotificationListData(n) }
                    else -> null
                }
            }
        }
        if (rows.isEmpty()) return false
        val operator = viewModel.statusListOperator
        operator.clear()
        rows.forEach {
            it.readStatus = ListData.ReadStatus.Read
            operator.add(it)
        }
        operator.add(MstPagerListData(MstPager(Range(rows.last().id, null, TPConfig(logger).tweetGetCount))))
        operator.addDummySpacer(mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
        return true
    }

    override fun onRefresh() {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            setSwipeRefreshLayoutRefreshing(false)
            return
        }
        val pager = MstPager(Range(limit = TPConfig(logger).tweetGetCount))
        coroutineTarget.launch {
            MstTimelineFetcher(this@MstTimelineFragment).fetchAsync(pager, TPConfig.getScrollPosAfterAcquiredNewTweets())
        }
    }

    override fun firePager(data: ListData, position: Int) {
        if (data !is MstPagerListData) return super.firePager(data, position)
        val context = activity ?: return
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        // A pager in the middle of the list is a gap; the last one pages older rows.
        val gapRequest = viewModel.isNextPositionStatus(position, ListData.Type.MST_STATUS) ||
            viewModel.isNextPositionStatus(position, ListData.Type.MST_NOTIFICATION)
        coroutineTarget.launch {
            val fetch = ScrollPosChooser(context).getOrSelectByDialog(gapRequest, PagerType.PreviousOrGap, false) ?: return@launch
            data.pagerLoading = true
            notifyPagerItemChanged(position)
            MstTimelineFetcher(this@MstTimelineFragment).fetchAsync(data.pager, fetch)
        }
    }

    /**
     * The toot of a row: a toot row's own, or the toot a notification is about.
     */
    private fun rowStatus(data: ListData): Status? = when (data) {
        is MstStatusListData -> data.status
        is MstNotificationListData -> data.notification.status
        else -> null
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        if (mMultiTouchZoomingFlag) return
        val data0 = rowStatus(data)
        when {
            data is MstPagerListData -> firePager(data, position)
            data0 != null -> {
                val status = data0.getBoostedStatusOrStatus()
                ShowMstTweetClickMenuPresenter(this).show(data0, status, status.account)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        if (mMultiTouchZoomingFlag) return false
        val data0 = rowStatus(data) ?: return super.onRecyclerViewItemLongClickLogic(data, view, position)
        val status = data0.getBoostedStatusOrStatus()
        return ShowMstTweetLongClickMenuPresenter(this).show(data0, status, status.account)
    }

    companion object {
        /**
         * The emoji picker's result extra: the chosen emoji (a Unicode emoji, or a custom emoji's
         * short code).
         */
        const val EXTRA_EMOJI_NAME = "EMOJI_NAME"
    }
}
