/*
 * Merges newly found reply statuses into the conversation fragment's list while keeping the scroll
 * position. reflectToList passes a non-empty batch to doReflect, which removes the trailing dummy
 * spacer, reverses the batch and inserts each status whose id is not in mLoadedIdSet. Depending on
 * a setting, it inserts at the bottom with indent level 1 or at the top. doReflect then re-adds
 * the spacer, notifies the list and restores the scroll. removeExistingFutureTweets drops every
 * status whose id is above a given one.
 */
package com.fennoria.timeline_fragment_impl.conversation.presenter

import android.widget.Toast
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.conversation.ConversationTimelineFragment
import com.fennoria.timeline_fragment_impl.conversation.util.ConversationUtil
import jp.quasatro.util.TkConfig
import twitter4j.Status

class FutureReplyPresenter(private val fragment: ConversationTimelineFragment) {
    private val logger = fragment.logger

    private fun doReflect(loadedTweets: ArrayList<Status>) {
        // The scroll info is taken before any list change, so restoreScrollPos can return to the
        // same place afterwards.
        val scrollInfo = fragment.mRecyclerViewPresenter.getScrollInfo()
        logger.dd("scrollInfo: $scrollInfo")

        // 末尾のダミースペーサーを削除
        fragment.viewModel.statusListOperator.removeLastDummySpacer()

        // コンソールにダンプ
        dump(loadedTweets)

        // 逆順にする
        loadedTweets.reverse()

        val start = System.currentTimeMillis()
        logger.ddWithElapsedTime("[{elapsed}ms]", start)

        var skipCount = 0
        if (loadedTweets.size >= 1) {
            // 新着があった
            for (status in loadedTweets) {
                if (fragment.viewModel.mLoadedIdSet.contains(status.id)) {
                    // 重複
                    logger.dd(": 重複[" + status.text + "][" + status.id + "]")
                    // A duplicate is only counted in skipCount, which is used only in the log line
                    // below.
                    skipCount++
                } else {
                    if (TPConfig.showConversationFromBottom.value) {
                        // 新方式：下挿入
                        fragment.viewModel.statusListOperator.appendStatus(fragment.viewModel.statusListSize, status)
                            .indentLevel = 1
                    } else {
                        // 旧方式：上挿入
                        fragment.viewModel.statusListOperator.appendStatus(0, status)
                    }
                }
            }
        }

        logger.ddWithElapsedTime(
            "[{elapsed}ms]: loaded, new[" + loadedTweets.size + "] size[" + fragment.viewModel.statusListSize + "] skipped[" + skipCount + "]",
            start
        )

        // ダミースペーサーを再追加
        fragment.viewModel.statusListOperator.addDummySpacer(fragment.mainActivityViewModel.dummySpacerRatio)

        // リストダンプ
        if (TkConfig.debugMode.value) ConversationUtil.dumpStatusList("追加後", fragment)

        fragment.viewModel.notifyListDataChanged()
        // スクロール位置レストア
        fragment.mRecyclerViewPresenter.restoreScrollPos(fragment.activity, scrollInfo)
        logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)
    }

    private fun dump(loadedTweets: ArrayList<Status>) {
        if (TkConfig.debugMode.value) {
            val context = fragment.requireContext()
            ConversationUtil.dumpStatusList("表示順：" + if (TPConfig.showConversationFromBottom.value) "新方式" else "旧方式", fragment)
            logger.dd("result:")
            for ((i, status) in loadedTweets.withIndex()) {
                val ago = TPDateTimeUtil.formatDateTextOrElapsedTime(context, status.createdAt)
                logger.dd(" [$i] -> @${status.user?.screenName} $ago")
            }
        }
    }

    // 返信の新着反映
    fun reflectToList(searchResultTweets: ArrayList<Status>) {
        logger.dd("リスト反映[${searchResultTweets.size}]")

        // On an empty result the list is left alone and no toast is shown, but the unread counter
        // is still signalled below.
        if (searchResultTweets.size > 0) {
            doReflect(searchResultTweets)

            // 未来の返信取得完了を通知
            Toast.makeText(
                fragment.activity,
                fragment.getString(R.string.found_new_reply_tweets, "" + searchResultTweets.size),
                Toast.LENGTH_SHORT
            ).show()
        }

        // 未読数カウンター更新
        fragment.mainActivityViewModel.unreadCountUpdated.call()
    }

    // 未来の対象ステータスを削除
    fun removeExistingFutureTweets(statusId: Long) {
        // Ids are compared as numbers, so every status whose id is greater than statusId is
        // removed, not just one.
        fragment.viewModel.statusListOperator.removeListData { it.id > statusId }
        fragment.viewModel.notifyListDataChanged()
    }

}
