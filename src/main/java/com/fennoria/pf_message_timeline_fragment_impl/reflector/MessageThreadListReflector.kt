/*
 * Replaces the whole message thread list with a fetched set of thread records, then adds a paging
 * row and the footer spacer and restores the scroll position. reflectNewDataToList saves the
 * scroll info, removes the spacer and pager, clears the rows, and rebuilds one read-marked row per
 * record in list order. A paging row then comes either from the cursor or from a DM pager saved
 * for the tab. @Synchronized serializes calls on the same reflector.
 */
package com.fennoria.pf_message_timeline_fragment_impl.reflector

import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.DMPagingListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.MessageThreadTabRecord
import com.fennoria.message_timeline_fragment_impl.MessageThreadListFragment
import com.fennoria.message_timeline_fragment_impl.util.MessageFragmentUtil

import jp.quasatro.util.MyLog

import twitter4j.DirectMessage

class MessageThreadListReflector(private val f: MessageThreadListFragment) {
    @Synchronized
    fun reflectNewDataToList(
        list: List<MessageThreadTabRecord>?,
        cursor: String?,
        userMap: HashMap<Long, DirectMessage>?,
        overlap: Boolean
    ) {
        MyLog.dd("result[${list?.size}], cursor[$cursor], overlap[$overlap]")

        // 結果チェック
        if (list == null) {
            // 失敗
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.DM_PAGER)

            // On failure, the method only clears the loading flags on DM_PAGER rows, so the
            // existing rows stay.
            return
        }

        // 現在の表示位置を保存
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()

        MyLog.dd("restoreScrollPos, get[${scrollInfo.pos}][${scrollInfo.y}]")

        // 経過時間ログ用に開始時刻を取得しておく
        val startMsec = System.currentTimeMillis()

        // 開始直後にフッタを削除する
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()

        MyLog.ddWithElapsedTime("[{elapsed}ms]: remove last pager", startMsec)

        // ステータス反映（全件入れ替え）
        f.viewModel.statusListOperator.clear()

        // The list operator was cleared just above, so each row added here comes from this result
        // in the order it was given.
        val startMsec2 = System.currentTimeMillis()

        // リストに追加
        list.forEach { thread ->
            val item = userMap?.get(thread.did) ?: f.rawDataRepository.loadDMEvent(thread.did)
            // Without userMap (or an entry for the did) the thread's newest message is read from
            // the DB. Every thread row is marked read.
            val messageThread = DMEventThreadListData(thread.did, thread.dmUserId, thread.count, item)

            // 未読状態への対応
            messageThread.readStatus = ListData.ReadStatus.Read

            f.viewModel.mStatusList.add(messageThread)
            // mLoadedIdSet receives each thread's did alongside its row.
            f.viewModel.mLoadedIdSet.add(thread.did)
        }

        MyLog.ddWithElapsedTime("loaded {elapsed}ms [" + list.size + "objects]", startMsec2)

        // ページャ生成
        if (cursor != null) {
            // A non-null cursor means another page exists. When overlap is true the pager is left
            // out, and otherwise MessageFragmentUtil rebuilds the last pager using the cursor.
            if (overlap) {
                MyLog.ii("重複があるのでページャを作らない")
            } else {
                // 次ページ取得のPagerを追加
                MyLog.dd("ページャ再生成 [${f.viewModel.mStatusList.size}] [$cursor]")
                val util = MessageFragmentUtil(f)
                util.resetLastPager(f.viewModel.mStatusList, cursor)
            }
        } else {
            // 保存済みのDMページャがあれば追加する
            val tabId = f.pagerFragmentViewModel.getTabIdOrCreate()
            // Without a cursor, the DM pager record stored for this tab is loaded and appended
            // only when loadRecordData returns non-null. A null tabId adds no pager.
            if (tabId == null) {
                MyLog.ee("メッセージなので tabId=null はおかしい")
            } else {
                val tabs = f.tabDataStore.getDMPagerTabRecord(tabId)
                val pager = DMPagingListData.loadRecordData(tabs)
                if (pager != null) {
                    f.viewModel.mStatusList.add(pager)
                }
            }
        }

        // フッタを戻す
        f.viewModel.statusListOperator.addDummySpacer()

        // 更新通知
        f.viewModel.notifyListDataChanged()

        // 位置を復元する
        f.mRecyclerViewPresenter.restoreScrollPos(f.activity, scrollInfo)

        MyLog.ddWithElapsedTime("restored scroll pos elapsed[{elapsed}ms]", startMsec)
    }
}
