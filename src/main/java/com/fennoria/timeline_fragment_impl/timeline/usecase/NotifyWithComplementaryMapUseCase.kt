/*
 * Works out which visible timeline rows need redrawing after new complementary data arrives, then
 * passes their positions to the view model. notifyUpdatedRows reads the visible range from the
 * layout manager and skips rows that are not statuses. For each status row it looks up the old and
 * new data under the id of the retweeted-or-original status. It marks the row when isUpdated or
 * isLinkDataUpdated returns true. isUpdated fires on a poll, on changed counts, or on video when
 * there is no old data; isLinkDataUpdated fires on an image link preview.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.util.LongSparseArray
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.shared_core.util.retweetedStatusOrStatus
import com.fennoria.shared_core.util.headingText
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLogger
import twitter4j.LinkComplementaryData
import twitter4j.Media
import twitter4j.Status
import twitter4j.TweetComplementaryData

class NotifyWithComplementaryMapUseCase(private val fragment: TimelineFragment) {
    private val logger: MyLogger = fragment.logger

    /**
     * Ignores both maps, so a row whose first link has an image and an enabled link area is marked
     * on every call, whether or not its data changed.
     */
    private fun isLinkDataUpdated(position: Int, status: Status): Boolean {
        val complementaryData: LinkComplementaryData? =
            LinkAreaDelegate.getFirstLinkComplementaryData(status)
        val hasUrl =
            (complementaryData != null)
        // This is the length of the image URL string, not a number of images; missing link data or
        // a null URL gives 0.
        val imageCount = complementaryData?.imageUrl?.length ?: 0
        if (imageCount >= 1 && LinkAreaDelegate.isEnableLinkArea(status, logger)) {
            logger.dd("$position : [" + status.headingText() + "], has urls with image, stat[" + hasUrl + "], url[" + imageCount + "]")
            return true
        }
        return false
    }

    private fun isUpdated(
        position: Int,
        before: TweetComplementaryData?,
        new: TweetComplementaryData?,
        status: Status?
    ): Boolean {
        // With no status or no new data there is nothing new to render, so the row is left alone.
        if (status == null) return false
        if (new == null) return false

        val stringBuilder = StringBuilder()

        if (new.poll != null) {
            // 投票データがある場合は無条件に再レンダリング対象とする
            stringBuilder.append("$position : 投票データがあるので無条件で再レンダリング対象とする")
        } else {
            val targetStatus = status.retweetedStatusOrStatus

            // like/RTカウントを比較し、いずれかが異なっていれば再レンダリング対象とする
            val beforeLikeCount = before?.likeCount ?: targetStatus.favoriteCount
            val newLikeCount = new.likeCount
            val beforeRetweetCount = before?.retweetCount ?: targetStatus.retweetCount
            val newRetweetCount = new.retweetCount
            // With no old data the reply baseline is 0, so any new reply count above 0 alone marks
            // the row.
            val beforeReplyCount = before?.replyCount ?: 0
            val newReplyCount = new.replyCount
            if (beforeLikeCount == newLikeCount &&
                beforeRetweetCount == newRetweetCount &&
                beforeReplyCount == newReplyCount
            ) {
                // カウントは変化なし
                if (before != null) {
                    // 旧データがある＝カウントに変化なく、旧データもあるので更新不要
                    return false
                }

                // 旧データはそもそもないが、動画がある場合は対象とする
                if (new.medias.any { it.type == Media.Type.Video }) {
                    stringBuilder.append("$position : [")
                        .append(targetStatus.headingText())
                        .append("], 動画があるので再描画")
                } else {
                    // 動画は対象がない、旧データもなく更新不要
                    return false
                }
            } else {
                // カウントに変化あり、再更新が必要
                stringBuilder.append("$position : [")
                    .append(targetStatus.headingText())
                    .append("], like[")
                    .append(beforeLikeCount)
                    .append(" -> ")
                    .append(newLikeCount)
                    .append("], RT[")
                    .append(beforeRetweetCount)
                    .append(" -> ")
                    .append(newRetweetCount)
                    .append("], reply[")
                    .append(beforeReplyCount)
                    .append(" -> ")
                    .append(newReplyCount)
                    .append("]")
            }
        }

        // The log is written only on the paths that return true.
        logger.dd(stringBuilder.toString())
        return true
    }

    /**
     * 補完情報反映のための個別アイテムの通知
     * (全体を再描画せず、表示範囲のアイテムに絞る)
     */
    fun notifyUpdatedRows(
        beforeMap: LongSparseArray<TweetComplementaryData>,
        complementaryMap: LongSparseArray<TweetComplementaryData>
    ) {
        // 表示範囲のアイテムのみを対象にする
        val linearLayoutManager = fragment.mRecyclerViewPresenter.layoutManager
        // Both finders return -1 when nothing is visible, which the check below uses to skip all
        // work.
        val firstVisibleIndex = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVisibleIndex = linearLayoutManager.findLastVisibleItemPosition()

        if (firstVisibleIndex != -1 && lastVisibleIndex != -1) {
            val updatedIndexes: MutableList<Int> = mutableListOf()
            // before と new のカウントを比べて、変更があれば再描画する
            for (position in firstVisibleIndex..lastVisibleIndex) {
                val item =
                    fragment.viewModel.mStatusList.get(position)
                if (item.type == ListData.Type.STATUS) {
                    val statusListData =
                        item.castAs(StatusListData::class.java)
                    statusListData.status?.let { status ->
                        val target = status.retweetedStatusOrStatus
                        // Both maps are keyed by the target id, so a retweet row reads the data of
                        // the original tweet.
                        val targetId = target.id
                        val before = beforeMap.get(targetId)
                        val new = complementaryMap.get(targetId)
                        // Because of short-circuiting, isLinkDataUpdated runs and logs only when
                        // isUpdated returned false.
                        if (isUpdated(position, before, new, status)
                            || isLinkDataUpdated(position, status)
                        ) {
                            updatedIndexes.add(position)
                        }
                    }
                }
            }
            logger.dd("補完データ, before[" + beforeMap.size() + "], new[" + complementaryMap.size() + "], updatedIndexes[" + updatedIndexes.joinToString(",") + "]")
            // Called even when updatedIndexes is empty.
            fragment.viewModel.notifyListDataChangedWithComplementaryRendering(
                updatedIndexes
            )
        } else {
            logger.dd("補完不要(no visible item)")
        }
    }
}
