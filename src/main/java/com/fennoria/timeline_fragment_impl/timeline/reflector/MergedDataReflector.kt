/*
 * After a timeline merge, this puts the merged items onto the screen in a fixed order. It refills
 * the status list, notifies the view model and sets or restores the scroll position. It then
 * updates the unread index and saves the scroll info. reflectMergedDataToList is the entry point
 * and runs every step while holding a lock on this instance. The outcome depends on
 * MergeResult.usedPagerType and on the scrollPosAfterFetch given at construction. The fields are
 * read from the fragment once, when the reflector is created.
 */
package com.fennoria.timeline_fragment_impl.timeline.reflector

import android.content.Context
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.shared_core.util.UsedPagerType
import com.fennoria.timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.SaveScrollInfoUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.StatusListOperationDelegate
import com.fennoria.timeline_repository.merger.MergeResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

class MergedDataReflector(
    private val fragment: TimelineFragment,
    private val scrollPosAfterFetch: ScrollPosAfterFetch,
) {
    private val logger: MyLogger = fragment.logger
    private val statusListOperator = fragment.viewModel.statusListOperator
    /**
     * This is captured once at construction and is null if the fragment had no activity at that
     * moment; it goes to restoreScrollPos and dipToPixel.
     */
    private val context: Context? = fragment.activity
    private val recyclerViewPresenter: RecyclerViewPresenter = fragment.mRecyclerViewPresenter

    private fun reflectMergedData(mergedList: LinkedList<ListData>, listOperation: StatusListOperationDelegate) {
        // The list is rebuilt wholesale: cleared, then refilled in mergedList order, so its
        // contents equal mergedList plus one trailing spacer.
        listOperation.clear()
        mergedList.forEach {
            listOperation.add(it)
        }

        // 末尾にダミーの余白を加える
        listOperation.addDummySpacer(fragment.mainActivityViewModel.dummySpacerRatio)
    }

    private fun setOrRestoreScrollPos(
        pagerType: UsedPagerType,
        startIndex: Int,
        insertingItemIndex: Int,
        si: RecyclerViewScrollInfoHelper.ScrollInfo,
        start: Long
    ) {
        logger.dd("pagerType[$pagerType], insertStartIndex[$startIndex], lastInsertedItemIndex[$insertingItemIndex], scrollPosAfterFetch[$scrollPosAfterFetch], si[$si]")
        // InitialOrFollowing restores the saved position when scrollPosAfterFetch is Bottom and
        // otherwise jumps to startIndex. Previous always restores. Gap restores unless the setting
        // is Bottom, and in that case it moves near the last inserted item. Other pager types
        // leave the scroll alone.
        when (pagerType) {
            UsedPagerType.InitialOrFollowing -> {
                if (scrollPosAfterFetch == ScrollPosAfterFetch.Bottom) {
                    recyclerViewPresenter.restoreScrollPos(context, si)
                    logger.ddWithElapsedTime("[{elapsed}ms]: 初期ロードまたは上側データ取得, restored scroll pos", start)
                } else {
                    recyclerViewPresenter.scrollToPositionWithOffset(startIndex, 0)
                    logger.ddWithElapsedTime("[{elapsed}ms]: 新着データ取得, moved[$startIndex]", start)
                }
            }
            UsedPagerType.Previous -> {
                recyclerViewPresenter.restoreScrollPos(context, si)
                logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)
            }
            UsedPagerType.Gap -> {
                if (scrollPosAfterFetch != ScrollPosAfterFetch.Bottom) {
                    recyclerViewPresenter.restoreScrollPos(context, si)
                    logger.ddWithElapsedTime("[{elapsed}ms]: gap, restored scroll pos", start)
                } else {
                    // 挿入された最後の項目の1つ前へ、少しずらして移動する
                    val index = insertingItemIndex - 1
                    val offset = TkUtil.dipToPixel(context, 38)
                    recyclerViewPresenter.scrollToPositionWithOffset(index, offset)
                    logger.ddWithElapsedTime("[{elapsed}ms]: gap, moved to last pos in new tweets[$index][$offset]", start)
                }
            }
            else -> {}
        }
    }

    private fun updateLastUnreadItemIndex(
        pagerType: UsedPagerType,
        lastInsertedItemIndex: Int,
        start: Long
    ) {
        logger.dd("pagerType[$pagerType], [$lastInsertedItemIndex]")
        // Previous leaves the unread index unchanged. The count sent to MainActivity is the index
        // itself: if the last inserted item is at 4, the count is 4.
        if (pagerType == UsedPagerType.InitialOrFollowing || pagerType == UsedPagerType.Gap) {
            fragment.mLastUnreadItemIndex = lastInsertedItemIndex
            logger.ddWithElapsedTime("[{elapsed}ms]: 未読位置更新[$lastInsertedItemIndex]", start)

            // MainActivityに通知
            fragment.mainActivityViewModel.setUnreadCount(fragment.paneInfo, lastInsertedItemIndex)
        }
    }

    /**
     * Only the pager type and indices come from mergedData; the items shown come from currentList.
     */
    fun <T> reflectMergedDataToList(
        mergedData: MergeResult<T>,
        currentList: LinkedList<ListData>,
        scrollInfo: RecyclerViewScrollInfoHelper.ScrollInfo
    ) {
        // The lock is held on this instance, so calls on the same reflector run one after another.
        synchronized(this) {
            val start = System.currentTimeMillis()

            // 反映
            reflectMergedData(currentList, statusListOperator)

            // 変更を通知
            fragment.viewModel.notifyListDataChanged()
            logger.ddWithElapsedTime("[{elapsed}ms]: notify", start)

            // スクロール位置を設定/復帰する
            setOrRestoreScrollPos(
                mergedData.usedPagerType,
                mergedData.insertStartIndex,
                mergedData.lastInsertedItemIndex,
                scrollInfo,
                start
            )
            logger.ddWithElapsedTime("[{elapsed}ms]: restored scroll pos", start)

            // 挿入位置をログ出力(ListData上の挿入位置)
            logger.dd("lastInsertedItemIndex[" + mergedData.lastInsertedItemIndex + "]")

            // 未読件数を更新する
            updateLastUnreadItemIndex(
                mergedData.usedPagerType,
                mergedData.lastInsertedItemIndex,
                start
            )

            // スクロール位置を保存
            SaveScrollInfoUseCase(fragment).saveScrollInfo(true)
        }
    }

}
