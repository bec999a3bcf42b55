/*
 * Timeline pane for direct message events. A pull-to-refresh or a tapped pager row starts a DM
 * load in coroutineTarget, and MessageReflector pushes the result into the list, while users
 * returned alongside fill an in-memory cache. Both entry points refuse to start while
 * pagerFragmentViewModel reports a running job, and show a toast instead. getOrLoadUser reads that
 * cache first and falls back to rawDataRepository. Taps and long taps on DM rows open the
 * presenters' menus, and only PaneType.TW_DM_EVENT starts loads on refresh or pager fire.
 */
package com.fennoria.message_timeline_fragment_impl

import android.content.Context
import android.view.View
import android.widget.Toast
import com.fennoria.core.usecase.MakeNewPagerUseCase
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DMPager
import com.fennoria.domain.PaneType
import com.fennoria.message_timeline_fragment_impl.presenter.ShowDirectMessageClickMenuPresenter
import com.fennoria.message_timeline_fragment_impl.presenter.ShowDirectMessageLongClickMenuPresenter
import com.fennoria.message_timeline_fragment_impl.reflector.MessageReflector
import com.fennoria.message_timeline_fragment_impl.usecase.MessageLoadUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import twitter4j.User

class MessageTimelineFragment : TimelineFragment(), MessageTimelineFragmentInterface {
    /**
     * User cache keyed by user id, filled from load results and from getOrLoadUser; nothing in
     * this class removes entries.
     */
    private val userMap = mutableMapOf<Long, User>()

    private fun doLoadDM(context: Context) {
        val paging = MakeNewPagerUseCase(logger)
            .makeNewPagerForDMEvent(paneInfo = paneInfo)
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        doStartDMLoad(paging)
    }

    private fun doStartDMLoad(paging: DMPager) {
        coroutineTarget.launch {
            val dmEventsWithAppInfo = MessageLoadUseCase(
                target = this@MessageTimelineFragment,
                paging = paging
            ).loadAsync()

            // 読み込みに成功したら読み込み済み時刻を更新する
            if (dmEventsWithAppInfo != null) {
                // The last-loaded time is set before the foreground check, so a successful load
                // that finishes in the background still counts as loaded.
                pagerFragmentViewModel.setLastLoadedTime()
            }

            // 終了判定
            val fennoRiaActivity = fennoRiaActivity
            // When the activity is gone or not in the foreground, the coroutine stops here, so
            // neither the list nor the user cache receives this result.
            if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
                logger.ww("バックグラウンドなので終了する")
                return@launch
            }

            // エラーチェック
            if (dmEventsWithAppInfo == null) {
                // A failed load only shows a toast here; the steps below still run with null data.
                CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            }

            // リスト処理開始
            swipeRefreshLayoutRefreshing = false
            // On failure the reflector still gets the paging, with a null list and a null next
            // cursor.
            MessageReflector(this@MessageTimelineFragment).reflectNewDataToList(
                dmEventsWithAppInfo?.dmList,
                paging,
                dmEventsWithAppInfo?.dmList?.nextCursor
            )

            // Users are cached only after the list has been reflected, and only for a successful
            // load.
            dmEventsWithAppInfo?.userList?.forEach { user ->
                putUserMap(user.id, user)
            }

            // The unread-count event fires after every foreground load, including failed ones.
            mainActivityViewModel.unreadCountUpdated.call()

            // トップのIDを記録
            if (paneType == PaneType.TW_DM_EVENT &&
                paging.cursor == null &&
                dmEventsWithAppInfo != null &&
                dmEventsWithAppInfo.dmList.size >= 1
            ) {
                // The top ID is recorded only for the first page (null cursor) of a non-empty
                // result. Element 0 is taken as the top entry.
                fennoRiaActivity.viewModel.setDMTopDataId(
                    id = dmEventsWithAppInfo.dmList[0].id,
                    target = fennoRiaActivity
                )
            }
        }
    }

    /**
     * Null users are dropped, so the map never holds a null value.
     */
    private fun putUserMap(id: Long, user: User?) {
        if (user != null) {
            userMap[id] = user
        }
    }

    private fun startPager(data: DMPagingListData, position: Int) {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        when (paneType) {
            PaneType.TW_DM_EVENT -> doStartDMLoad(data.paging)
            else -> {}
        }
        // The row is flagged as loading and redrawn only after the load was allowed to start.
        data.pagerLoading = true
        notifyPagerItemChanged(position)
    }

    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[${data.id}]")
        when (data.type) {
            // Only DM pager rows react; any other row type is ignored.
            ListData.Type.DM_PAGER -> startPager(data.castAs(DMPagingListData::class.java), position)
            else -> {}
        }
    }

    override fun getOrLoadUser(context: Context, id: Long): User? {
        // Cache first, then the repository; a hit is stored for later calls. A miss is not cached,
        // so a later call for the same id queries the repository again.
        var user: User? = userMap.get(id)
        if (user == null) {
            user = rawDataRepository.loadUser(id)
            if (user != null) {
                userMap[id] = user
            }
        }
        return user
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.NEWTWEET -> {
                // Returning true marks the button as handled, so the base class never sees
                // NEWTWEET.
                ReplyMessageUseCase(this).chooseReplyToUser()
                true
            }
            else -> super.onClickBottomToolbarButton(buttonFunction)
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT -> {
                ShowDirectMessageClickMenuPresenter(this)
                    .show((data as DMEventListData).dmEvent!!)
            }
            else -> super.onRecyclerViewItemClickLogic(data, view, position)
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // A long press during a multi-touch zoom is ignored, and returning false reports it as not
        // handled.
        if (mMultiTouchZoomingFlag) return false
        return when (data.type) {
            ListData.Type.DM_EVENT -> {
                ShowDirectMessageLongClickMenuPresenter(this)
                    .show((data as DMEventListData).dmEvent!!)
            }
            else -> super.onRecyclerViewItemLongClickLogic(data, view, position)
        }
    }

    override fun onRefresh() {
        logger.dd("")
        // Without an attached activity, a refresh does nothing.
        val activity = this.activity ?: return

        when (paneType) {
            PaneType.TW_DM_EVENT -> doLoadDM(activity)
            else -> {}
        }
    }
}
