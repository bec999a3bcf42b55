/*
 * Loads direct-message events into a timeline pane and handles taps on them. A pull-to-refresh or
 * a tapped pager row leads to doStartDMLoad, which runs MessageLoadUseCase in a coroutine, passes
 * the result to MessageReflector to update the list, caches returned users in userMap and
 * refreshes unread counts. getOrLoadUser reads the same userMap first and falls back to the local
 * database, filling the map on a hit. A new load is refused with a toast while the view model
 * reports a job still running. Taps and long taps on DM rows open menu presenters, and other rows
 * go to the base class.
 */
package com.fennoria.pf_message_timeline_fragment_impl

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
import com.fennoria.pf_message_timeline_fragment_impl.presenter.ShowDirectMessageClickMenuPresenter
import com.fennoria.message_timeline_fragment_impl.presenter.ShowDirectMessageLongClickMenuPresenter
import com.fennoria.pf_message_timeline_fragment_impl.reflector.MessageReflector
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageLoadUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.pf_timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage
import twitter4j.User

/**
 * ダイレクトメッセージ表示フラグメント
 */
class MessageTimelineFragment : TimelineFragment(), MessageTimelineFragmentInterface {

    /** ユーザIDからユーザ情報を参照可能なように保持するMap */
    private val userMap = LinkedHashMap<Long, User>()

    private fun doLoadDM(context: Context) {
        // ペイン情報からページャを生成する
        val pager = MakeNewPagerUseCase(logger).makeNewPagerForDMEvent(paneInfo)

        // The pager is built before this check, so a refused load still creates one; the check
        // keeps two loads from overlapping.
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        // 非同期処理開始
        doStartDMLoad(pager)
    }

    private fun doStartDMLoad(pager: DMPager) {
        coroutineTarget.launch {
            // DM読み込み処理
            val loadUseCase = MessageLoadUseCase(this@MessageTimelineFragment, pager)
            // A null result means the load failed; on success the last-load time is recorded
            // before the foreground check, so it is kept even when the fragment is in the
            // background.
            val users = loadUseCase.loadAsync()
            if (users != null) {
                // エラーなし、最終ロードの時刻を保持
                pagerFragmentViewModel.setLastLoadedTime()
            }

            // コールバック
            val fennoRiaInterface = fennoRiaActivity
            // Without an activity, or when it is not in the foreground, the coroutine stops after
            // the time stamp: no error toast, no list update, no user caching and no unread
            // refresh.
            if (fennoRiaInterface == null || !fennoRiaInterface.mIsForeground) {
                // バックグランド状態なのでここまで
                logger.ww("バックグラウンドなので終了する")
                return@launch
            }

            if (users == null) {
                // エラーメッセージ表示
                CoroutineUtil.showCommonErrorMessageToastOrDialog(context, null)
            }
            // The refresh spinner is stopped on both success and failure; on failure the reflector
            // below receives a null list and a null cursor.
            setSwipeRefreshLayoutRefreshing(false)

            // データソースに追加してリスト再描画
            MessageReflector(this@MessageTimelineFragment).reflectNewDataToList(
                users?.dmList,
                pager,
                users?.dmList?.nextCursor
            )

            // user情報を保持
            users?.userList?.forEach { putUserMap(it.id, it) }

            // 未読数リフレッシュ
            mainActivityViewModel.unreadCountUpdated.call()

            val dmPager = pager
            // Only a first-page load (null cursor) in a TW_DM_EVENT pane with at least one item
            // stores the id of item 0 as the top id; a load with three events stores the id of the
            // first of the three.
            if (paneType == PaneType.TW_DM_EVENT &&
                dmPager.cursor == null &&
                users != null &&
                users.dmList.size >= 1
            ) {
                // 先頭を読み込んだら先頭のIDを保持しておく
                fennoRiaInterface.viewModel.setDMTopDataId(users.dmList[0].id, fennoRiaInterface)
            }
        }
    }

    /**
     * Null users are skipped, so the map never holds null; a repeated id replaces the earlier
     * user.
     */
    private fun putUserMap(userId: Long, user: User?) {
        if (user != null) {
            userMap[userId] = user
        }
    }

    private fun startPager(data: DMPagingListData, position: Int) {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        when(paneType) {
            PaneType.TW_DM_EVENT -> {
                // メッセージ
                doStartDMLoad(data.paging)
            }
            else -> {}
        }
        // The row is marked as loading and redrawn right after the load is launched, without
        // waiting for it to finish.
        data.pagerLoading = true
        notifyPagerItemChanged(position)
    }

    override fun firePager(data: ListData, position: Int) {
        MyLog.dd("** ページャ発動, id[${data.id}]")
        // Only DM_PAGER rows start a load; other row types are ignored.
        when (data.type) {
            ListData.Type.DM_PAGER -> {
                startPager(data.castAs(DMPagingListData::class.java), position)
            }
            else -> {
            }
        }
    }

    /**
     * ユーザ情報を取得・ロードする
     */
    override fun getOrLoadUser(context: Context, userId: Long): User? {
        // Mapから探す
        var user = userMap[userId]
        // On a cache miss, the local database is searched.
        if (user == null) {
            // ローカルDBから探す
            user = rawDataRepository.loadUser(userId)
            // A user the database does not have is not cached, so every later call for that id
            // queries again.
            if (user != null) {
                userMap[userId] = user
            }
        }
        return user
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        when (buttonFunction) {
            // NEWTWEET is handled here by opening the reply-target chooser, and it returns true
            // without calling super.
            BottomToolbarFunction.NEWTWEET -> { // 返信メニュー選択用ダイアログを開く
                ReplyMessageUseCase(this).chooseReplyToUser()
                return true
            }
            else -> {
                return super.onClickBottomToolbarButton(buttonFunction)
            }
        }
    }

    override fun onRecyclerViewItemClickLogic(data: ListData, view: View, position: Int) {
        when (data.type) {
            ListData.Type.DM_EVENT -> {
                // DM_EVENT rows are cast to DMEventListData, and a null dmEvent throws at the !!
                // operator.
                ShowDirectMessageClickMenuPresenter(this)
                    .show((data as DMEventListData).dmEvent!!)
            }
            else -> {
                super.onRecyclerViewItemClickLogic(data, view, position)
            }
        }
    }

    override fun onRecyclerViewItemLongClickLogic(data: ListData, view: View, position: Int): Boolean {
        // A touch-up that follows a pinch zoom is not treated as a long click.
        if (mMultiTouchZoomingFlag) {
            // マルチタッチでのピンチズーム操作後のタッチアップ処理とみなしてないものとみなす
            return false
        }

        return when (data.type) {
            ListData.Type.DM_EVENT -> {
                ShowDirectMessageLongClickMenuPresenter(this)
                    .show((data as DMEventListData).dmEvent!!)
            }
            else -> {
                super.onRecyclerViewItemLongClickLogic(data, view, position)
            }
        }
    }

    override fun onRefresh() {
        logger.dd("")
        // swipeRefreshLayout処理
        val activity = activity ?: return
        when(paneType) {
            PaneType.TW_DM_EVENT -> {
                // ダイレクトメッセージの取得
                doLoadDM(activity)
            }
            else -> {}
        }
    }
}
