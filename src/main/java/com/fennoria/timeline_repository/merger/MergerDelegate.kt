/*
 * Merges a freshly fetched page of items into a shared mutable timeline list in place, skipping
 * any item whose id was among the list's statusType entries when the delegate was built. Callers
 * first call toUsedPagerType while the requested pager is still in the list, then call
 * mergeTweets. mergeTweets drops a trailing dummy spacer and the requested pager, then routes to a
 * head insert, a gap fill or a tail append. The PagerWrapper given per call converts items to list
 * entries, reads their ids and builds the next pager; a null pager means none is added. Each path
 * returns a MergeResult with the changed index range, which is (0, 0) when no status was inserted.
 */
package com.fennoria.timeline_repository.merger

import com.fennoria.db_api.listdata.ListData
import com.fennoria.shared_core.util.PagerType
import com.fennoria.shared_core.util.UsedPagerType
import java.util.LinkedList
import jp.quasatro.util.MyLogger

class MergerDelegate<T>(
    private val logger: MyLogger,
    private val statusList: LinkedList<ListData>,
    private val statusType: ListData.Type,
) {
    /**
     * A request counts as a gap only when the entry right after the requested pager is a
     * statusType entry, meaning older statuses already sit below it; a pager at the end, or one
     * followed by another kind of entry, is a plain previous-page load. This reads
     * requestPagerIndex + 1, so it must run before mergeTweets removes the pager.
     */
    private fun isGapRequest(type: PagerType, requestPagerIndex: Int): Boolean {
        return type == PagerType.PreviousOrGap &&
                requestPagerIndex >= 0 &&
                statusList.size > requestPagerIndex + 1 &&
                statusList[requestPagerIndex + 1].type == statusType
    }

    /**
     * Fills the hole left by the removed pager by inserting new items downward from its old
     * position, stopping at the first duplicate that follows an insertion, where the page meets
     * existing data. Example: [A(10), pager, B(5)] with index 1 becomes [A, B]; new ids 9, 8, 5, 4
     * insert 9 and 8, then 5 stops the loop, giving [A, 9, 8, B] and result (1, 2).
     */
    private fun mergeForGap(
        requestPagerIndex: Int,
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType,
    ): MergeResult<T> {
        val newTopIndex = requestPagerIndex.coerceAtLeast(0)
        var insertIndex = requestPagerIndex

        // 重複と重複ブロックを見つける for gap
        // 1) 先頭から走査して重複にあたるまでを新しい要素とみなす
        var lastInsertedItemIndex = -1
        var lastDuplicatedIndexInNewList = -1
        var lastInsertedItemIndexInNewList = -1
        for ((index, item) in newList.withIndex()) {
            val statusId = pagerWrapper.getIdFromStatus(item)
            if (!originalSet.contains(statusId)) {
                statusList.add(insertIndex, pagerWrapper.toRealListData(item))
                lastInsertedItemIndex = insertIndex++
                lastInsertedItemIndexInNewList = index
            } else {
                if (lastInsertedItemIndex != -1) {
                    // 全てのステータスを重複させる連続ツイートブロックを見つけた
                    lastDuplicatedIndexInNewList = index
                    break
                }
                // Duplicates seen before the first insertion are newer items already above the
                // gap; they are skipped but recorded, so the pager check can tell leading overlap
                // from trailing overlap.
                lastDuplicatedIndexInNewList = index
            }
        }

        if (newList.isNotEmpty()) {
            // A new gap pager is needed only when the page ran out before meeting existing data
            // below. With new ids 9, 8, 7 in the example above, a pager keyed by 7 goes right
            // after it, giving [A, 9, 8, 7, pager, B] and result (1, 4). If nothing was inserted,
            // the page was all duplicates, the condition is false, and index -1 is never read.
            logger.dd("GAPページャ生成判定: lastDuplicatedIndex[$lastDuplicatedIndexInNewList], lastInsertedItemIndexInNewList[$lastInsertedItemIndexInNewList]")
            // gapページャ生成判定
            //   1) newList 内に重複ツイートがひとつもなかった場合
            //   2) または、重複ツイートのインデックスが最後に挿入したツイートのインデックスより小さいとき
            if ((lastDuplicatedIndexInNewList == -1 || lastDuplicatedIndexInNewList < lastInsertedItemIndexInNewList)
                && statusList.size > lastInsertedItemIndex
            ) {
                // lastInsertedItemIndex は最後に挿入した要素を指している
                pagerWrapper.makePager(statusList[lastInsertedItemIndex].id)?.let { pagerListDataForGap ->
                    lastInsertedItemIndex++
                    statusList.add(lastInsertedItemIndex, pagerListDataForGap)
                }
            }
        }

        // 1件も追加できなければ先頭を返す
        return MergeResult(
            if (lastInsertedItemIndex == -1) {
                0
            } else {
                newTopIndex.coerceAtLeast(0)
            },
            if (lastInsertedItemIndex == -1) {
                0
            } else {
                lastInsertedItemIndex.coerceAtLeast(0)
            },
            usedPagerType,
            newList
        )
    }

    /**
     * Inserts non-duplicate items at the head in the order received, keeping them in front of
     * existing entries; a duplicate does not stop the loop. Example: existing [100, 90] and new
     * 120, 110, 100 give [120, 110, 100, 90] and result (0, 1).
     */
    private fun mergeForInitialOrFollowing(
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType
    ): MergeResult<T> {
        val newTopIndex = 0
        var insertIndex = 0
        var lastDuplicatedIndex = -1
        var lastInsertedItemIndex = -1
        for (item in newList) {
            val newStatusId = pagerWrapper.getIdFromStatus(item)
            // 先頭から走査して重複していない要素を順に先頭側へ挿入する
            if (!originalSet.contains(newStatusId)) {
                statusList.add(insertIndex, pagerWrapper.toRealListData(item))
                lastInsertedItemIndex = insertIndex
                insertIndex++
            } else {
                // 重複位置を見つけた
                lastDuplicatedIndex = insertIndex
            }
        }

        // 重複位置を見つけられなかった場合は次のページャを生成する
        if (lastDuplicatedIndex == -1 && newList.isNotEmpty()) {
            // With no overlap the page may not reach the old head, so a pager keyed by the last
            // fetched item goes right after the inserted block. New 130, 125 against [100, 90]
            // give [130, 125, pager, 100, 90] and result (0, 2).
            pagerWrapper.makePager(pagerWrapper.getIdFromStatus(newList.last()))?.let { pagerListData ->
                statusList.add(insertIndex, pagerListData)
                lastInsertedItemIndex = insertIndex
            }
        }

        // 1件も追加できなければ先頭を返す
        return MergeResult(
            newTopIndex,
            lastInsertedItemIndex.coerceAtLeast(0),
            usedPagerType,
            newList,
        )
    }

    /**
     * Appends non-duplicate items at the tail, then a pager keyed by the new last item so the next
     * older page can be requested; no pager is added when nothing was appended. The range starts
     * at the removed pager's former index, clamped to 0 when no pager was found.
     */
    private fun mergeForPrevious(
        requestPagerIndex: Int,
        newList: List<T>,
        pagerWrapper: PagerWrapper<T>,
        usedPagerType: UsedPagerType
    ): MergeResult<T> {
        var lastInsertedItemIndex = -1
        for (item in newList) {
            // 1) リスト末尾に追加する
            // 2) 重複していたらスキップ
            val newStatusId = pagerWrapper.getIdFromStatus(item)
            if (!originalSet.contains(newStatusId)) {
                statusList.add(pagerWrapper.toRealListData(item))
                lastInsertedItemIndex = statusList.size - 1
            } else {
                logger.dd("重複スキップ: $newStatusId")
            }
        }

        // 新状態で末尾ページャを生成して追加
        if (statusList.isNotEmpty() && lastInsertedItemIndex != -1) {
            pagerWrapper.makePager(statusList.last().id)?.let { pagerListData ->
                logger.dd("末尾に過去データロード用ページャ追加, ${pagerWrapper.makePagerIdForLog(pagerListData)}")
                statusList.add(pagerListData)
                lastInsertedItemIndex = statusList.size - 1
            }
        }

        // 1件も追加できなければ先頭を返す
        return MergeResult(
            if (lastInsertedItemIndex == -1) {
                // nothing changed
                0
            } else {
                // something changed
                requestPagerIndex.coerceAtLeast(0)
            },
            if (lastInsertedItemIndex == -1) {
                // nothing changed
                0
            } else {
                lastInsertedItemIndex.coerceAtLeast(0)
            },
            usedPagerType,
            newList,
        )
    }

    // 重複判定用Set
    private val originalSet = statusList.filter { listData ->
        listData.type == statusType
    }.mapNotNull { listData ->
        listData.id
    }.toSet()

    /**
     * Duplicates are checked against the id set built at construction, so items added by this
     * merge are not checked against each other, and a delegate built before an earlier merge does
     * not see that merge's items.
     */
    fun mergeTweets(
        usedPagerType: UsedPagerType,
        newList: List<T>,
        requestPagerIndex: Int,
        pagerWrapper: PagerWrapper<T>,
    ): MergeResult<T> {
        logger.dd("usedPagerType[$usedPagerType], requestPagerIndex[$requestPagerIndex], original[${statusList.size}][${originalSet.size}], new[${newList.size}]")

        // 既存リストの末尾のダミースペーサーがあれば削除する
        removeLastDummyPager()

        // 要求したページャを削除する
        if (requestPagerIndex >= 0) {
            logger.dd("remove pager at $requestPagerIndex")
            // Removing the trailing spacer first leaves earlier indices unchanged, so
            // requestPagerIndex still points at the pager here. After removal that index holds the
            // entry that followed the pager, which is where the gap fill starts inserting.
            statusList.removeAt(requestPagerIndex)
        }

        return when (usedPagerType) {
            UsedPagerType.InitialOrFollowing -> mergeForInitialOrFollowing(newList, pagerWrapper, usedPagerType)
            UsedPagerType.Gap -> mergeForGap(requestPagerIndex, newList, pagerWrapper, usedPagerType)
            UsedPagerType.Previous -> mergeForPrevious(requestPagerIndex, newList, pagerWrapper, usedPagerType)
        }
    }

    private fun removeLastDummyPager() {
        // 既存リストの末尾のダミースペーサーがあれば削除する
        if (statusList.isNotEmpty() && statusList.last().type == ListData.Type.DUMMY_SPACER) {
            logger.dd("removed last dummy spacer[${statusList.last().id}]")
            statusList.removeLast()
        }
    }

    // リクエストのページング方向をロジック内部で必要となるパターンに変換する
    fun toUsedPagerType(
        pagerType: PagerType,
        requestPagerIndex: Int
    ): UsedPagerType {
        return when (pagerType) {
            PagerType.InitialOrFollowing -> UsedPagerType.InitialOrFollowing
            PagerType.PreviousOrGap -> {
                if (isGapRequest(pagerType, requestPagerIndex)) {
                    UsedPagerType.Gap
                } else {
                    UsedPagerType.Previous
                }
            }
            // Unknown falls back to a head insert, which never reads requestPagerIndex.
            PagerType.Unknown -> UsedPagerType.InitialOrFollowing
        }
    }
}
