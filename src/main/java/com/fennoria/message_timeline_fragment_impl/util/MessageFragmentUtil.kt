/*
 * Manages the paging rows of a direct-message timeline. resetLastPager swaps the old trailing
 * pager for one carrying the next cursor and persists it through the tab data store. startLoadTask
 * and startPager run MessageThreadLoadUseCase on the fragment's coroutine target, and both refuse
 * to start while a job is running.
 */
package com.fennoria.message_timeline_fragment_impl.util

import android.widget.Toast

import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.message_timeline_fragment_impl.MessageThreadLoadUseCaseCallback
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageThreadLoadUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import java.util.LinkedList

import jp.quasatro.util.MyLog

class MessageFragmentUtil(
    private val fragment: TimelineFragment
) {
    /**
     * Call this after a load, passing the cursor for older data. The list is edited in place and
     * only gets a pager when its last item is a DM row.
     */
    fun resetLastPager(mStatusList: LinkedList<ListData>,
                       cursor: String?) {
        fragment.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        val tweetGetCount = TPConfig(fragment.logger).tweetGetCount
        // An empty list only logs a message here; no pager row is added.
        val message = if (mStatusList.size == 0) {
            "単純ロードページャ追加"
        } else {
            // 一覧の末尾に過去データロード用ページャを追加する
            val lastList = mStatusList.last()
            when (lastList.type) {
                ListData.Type.DM_EVENT, ListData.Type.DM_EVENT_THREAD_LIST -> {
                    // ページング情報をセットし、一覧に追加する
                    val paging = DMPager(tweetGetCount)
                    paging.cursor = cursor
                    MyLog.dd("末尾に過去データロード用ページャ追加, cursor[" + paging.cursor + "]")
                    val pagingListData = DMPagingListData(paging)
                    mStatusList.add(pagingListData)

                    // DB に保存
                    val tabId = fragment.pagerFragmentViewModel.getTabIdOrCreate() ?: return
                    val lastDMId = fragment.tabDataStore.getLastDMId(tabId)
                    MyLog.dd("last did[$lastDMId]")
                    // The pager is stored one below the tab's last DM id; for example, a last id
                    // of 500 saves it at 499.
                    val lastTabEntity = fragment.tabDataStore.saveDMPager(tabId, lastDMId - 1, pagingListData) ?: return
                    pagingListData.recordId = lastTabEntity.rid

                    "saved pager[" + lastTabEntity.rid + "][" + (lastDMId - 1) + "][" + tabId + "]"
                }
                else -> {
                    // 上記以外は追加しない
                    return
                }
            }
        }
        MyLog.dd(message)
    }

    fun startLoadTask(callback: MessageThreadLoadUseCaseCallback) {
        val activity = fragment.activity ?: return
        // Only one load job runs at a time, so a second request shows a toast and is dropped.
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        val tweetGetCount = TPConfig(fragment.logger).tweetGetCount
        // A new pager with no cursor set here, used for the first page.
        val paging = DMPager(tweetGetCount)
        fragment.coroutineTarget.launch {
            MessageThreadLoadUseCase(
                fragment,
                callback,
                paging
            ).loadAsync()
        }
    }

    fun startPager(
        data: DMPagingListData,
        position: Int,
        callback: MessageThreadLoadUseCaseCallback
    ) {
        val activity = fragment.activity ?: return
        if (fragment.pagerFragmentViewModel.isCurrentJobRunning) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }
        fragment.coroutineTarget.launch {
            MessageThreadLoadUseCase(
                fragment,
                callback,
                data.paging
            ).loadAsync()
        }

        // Marks the row as loading and redraws it, so the pager item at this position reflects the
        // load launched above.
        data.pagerLoading = true
        fragment.notifyPagerItemChanged(position)
    }
}
