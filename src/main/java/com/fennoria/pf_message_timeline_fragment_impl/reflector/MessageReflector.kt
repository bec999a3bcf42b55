/*
 * Merges a fetched batch of direct messages into the fragment's status list at the slot given by
 * creation time, then decides whether a paging row is rebuilt, restores the footer and sets the
 * scroll position. reflectNewDataToList drives the sequence: it saves scroll info, strips the
 * trailing spacer and pager, asks findInsertPos for the slot, inserts through the list operator,
 * handles the pager, re-adds the spacer, notifies, and then scrolls and records unread state. All
 * state lives in the fragment's view model and presenter, and @Synchronized keeps two results from
 * editing the list at once.
 */
package com.fennoria.pf_message_timeline_fragment_impl.reflector

import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.DMPager
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.pf_message_timeline_fragment_impl.MessageTimelineFragment
import com.fennoria.message_timeline_fragment_impl.util.MessageFragmentUtil
import com.fennoria.shared_core.TPConfig

import twitter4j.DirectMessage
import twitter4j.DirectMessageList

class MessageReflector(private val f: MessageTimelineFragment) {
    private val logger = f.logger
    /**
     * Only list[0] is compared, so the batch must be sorted newest first. The result is the index
     * of the first DM_EVENT row whose createdAt is not later than that message, and rows of other
     * types are passed over. For row times [50, 40, 30] and a new message at 45, the result is 1.
     * An empty batch, or a first element that is not a DirectMessage, gives 0. When no row
     * qualifies, the result is the list size, which means append.
     */
    private fun findInsertPos(list: List<*>): Int {
        if (list.isEmpty()) return 0
        val first = list[0]

        // 新着1件目を挿入すべき位置を探す
        val itemCount = f.viewModel.mStatusList.size
        var i = 0
        if (first is DirectMessage) {
            val target = first

            // 自分のリストに当該DMと同じか、より新しいDMがあるかどうかでチェックする
            while (i < itemCount) {
                val listData = f.viewModel.mStatusList[i]
                if (listData.type == ListData.Type.DM_EVENT) {
                    // A DM_EVENT row with a null dmEvent throws here.
                    val item = listData.castAs<DMEventListData>().dmEvent!!

                    // Date比較
                    if (item.createdAt.time <= target.createdAt.time) {
                        // 自分のほうが新しい＝１つ新しい自分のとなりに挿入する
                        logger.dd("resolved insert pos[$i]")
                        return i
                    }
                }
                i++
            }
        }

        // 見つからなかったのでいちばん下
        return i
    }

    private fun updatePager(pager: DMPager, pos: Int, insertPos: Int, skipped: Int): Int {
        return pos
    }

    /**
     * Twitterから取得した結果をリストにセットする(ID順にソートされている必要がある)
     */
    @Synchronized
    fun reflectNewDataToList(list: DirectMessageList?, pager: DMPager?, userId: String?) {
        // A null batch means the fetch failed. The method only clears the loading flag on every
        // DM_PAGER row and leaves the rows as they are.
        if (list == null) {
            // 取得失敗
            f.viewModel.setAllPagerObjectsNotLoading(ListData.Type.DM_PAGER)
            return
        }
        // The scroll info is taken before any row changes, so restoreScrollPos can return to the
        // row the user was viewing.
        val scrollInfo = f.mRecyclerViewPresenter.getScrollInfo()

        // 経過時間ログ用に開始時刻を取得しておく
        val startMsec = System.currentTimeMillis()

        // 開始直後にフッターを削除する
        f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        logger.ddWithElapsedTime("[{elapsed}ms]: remove last pager", startMsec)

        // 新着1件目を挿入すべき位置を探す
        val insertPos = findInsertPos(list)
        logger.ddWithElapsedTime("[{elapsed}ms]: insert pos[$insertPos]", startMsec)

        // 最後尾に追加しているかどうか
        val isAppendToTail = f.viewModel.mStatusList.size == insertPos

        // 適切な位置に挿入する
        val insertResult = f.viewModel.statusListOperator.insertDmList(list, insertPos)
        // isAppendToTail was computed before this insert, because the insert grows the list. The
        // pair holds the processed count first and the skipped count second. nextUnreadPos is the
        // index just past the inserted block: insertPos 3 with 4 processed gives 7.
        val processedCount = insertResult.component1()
        val nextUnreadPos = insertPos + processedCount
        val skipped = insertResult.component2()
        logger.ddWithElapsedTime(
            "[{elapsed}ms]: loaded, new[" + list.size + "] size[" + f.viewModel.mStatusList.size +
                    "] skipped[" + skipped + "]",
            startMsec
        )


        // insertしたアイテム数分移動後の未読位置を算出する
        var lastUnreadIndex = nextUnreadPos
        if (pager != null) {
            lastUnreadIndex = updatePager(pager, lastUnreadIndex, insertPos, skipped)
        }

        // Pager追加・再生成処理
        if (pager == null) {
            logger.dd("ページャ生成処理スキップ")
        } else if (isAppendToTail && pager.cursor != null && list.size < pager.count - 1) {
            // This branch is an append at the tail while the pager still has a cursor and the
            // batch is short of count - 1. For example, count 20 with 18 results drops the pager.
            logger.dd(
                "末尾への追加で件数が足りないのでページャを作らない" +
                        " result[" + list.size + "], request-count[" + pager.count + "]"
            )
            f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        } else if (pager.cursor == null && list.size < pager.count - 1) {
            // 通常ロードでかつ、表示した件数がpagerを作る最低件数を満たない場合
            logger.dd("通常ロードで件数が足りないので(次ページがないとみなし)ページャを作らない")
            // This branch uses the same count - 1 threshold for a load without a cursor.
            f.viewModel.statusListOperator.removeLastDummySpacerAndPager()
        } else {
            // それ以外
            logger.dd("ページャ再生成")
            // Every other case with a pager comes here, and MessageFragmentUtil rebuilds the final
            // pager row from the list and userId.
            val util = MessageFragmentUtil(f)
            util.resetLastPager(f.viewModel.mStatusList, userId)
        }

        logger.ddWithElapsedTime("[{elapsed}ms]: paging updated", startMsec)
        // This puts back the spacer that was removed at the start.
        f.viewModel.statusListOperator.addDummySpacer()
        logger.ddWithElapsedTime("[{elapsed}ms]: added dummy spacer", startMsec)
        logger.ddWithElapsedTime("[{elapsed}ms]: notify", startMsec)

        // 通知
        f.viewModel.notifyListDataChanged()
        val fennoRiaActivity = f.fennoRiaActivity
        // Notification comes before scrolling so the layout manager works with the new rows. With
        // a cursorless pager, the setting ScrollPosAfterFetch.Bottom keeps the saved position, and
        // any other setting puts insertPos at the top with offset 0. All other fetches restore the
        // saved position.
        val lm = f.mRecyclerViewPresenter.layoutManager

        // 表示位置制御
        if (pager != null && pager.cursor == null) {
            // スクロール位置を復元
            if (TPConfig.scrollPosAfterAcquiredNewTweets == ScrollPosAfterFetch.Bottom) {
                f.mRecyclerViewPresenter.restoreScrollPos(fennoRiaActivity, scrollInfo)
                logger.ddWithElapsedTime(
                    "[{elapsed}ms]: " +
                            "初期ロードまたは上側データ取得, restored scroll pos", startMsec
                )
            } else {
                // 挿入位置へ移動する
                lm.scrollToPositionWithOffset(insertPos, 0)
                logger.ddWithElapsedTime(
                    "[{elapsed}ms]: " +
                            "新着データ取得, moved[" + insertPos + "]", startMsec
                )
            }
        } else {
            // 通常取得時には今まだ見ている内容を表示しつづける
            f.mRecyclerViewPresenter.restoreScrollPos(fennoRiaActivity, scrollInfo)
            logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", startMsec)
        }

        // 未読表示設定、次ページがない場合（最終位置に到達）に設定する
        if (pager != null && pager.cursor == null) {
            // 未読位置
            f.mLastUnreadItemIndex = lastUnreadIndex
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[" + f.mLastUnreadItemIndex + "]", startMsec)
            // Only done when the pager has no cursor. The unread count is lastUnreadIndex, the rows up to
            // the end of the inserted block. With insertPos 0 and 5 processed it is 5.
            f.mainActivityViewModel.setUnreadCount(f.paneInfo, lastUnreadIndex)
        }
    }
}
