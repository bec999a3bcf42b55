package com.fennoria.periodic_job_impl

import com.fennoria.core.usecase.MuteChecker
import com.fennoria.core.util.countExcludePinnedTweet
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.MuteCheckResult
import java.util.LinkedList
import jp.quasatro.util.MyLogger
import twitter4j.Status

class NotificationTargetChecker(
    private val logger: MyLogger
) {
    fun getNotifiableTweetsCount(
        statusList: LinkedList<ListData>,
        accountIdWIN: AccountIdWIN,
        insertedCount: Int,
        hideRT: Boolean
    ): Int {
        var count = 0
        if (statusList.isEmpty()) {
            logger.ww("件数が0なので論理エラー")
            return 0
        }
        // The window below needs insertedCount non-pinned rows; with fewer, subList would run past
        // the end, so 0 is returned instead.
        if (statusList.countExcludePinnedTweet() < insertedCount) {
            logger.ww("件数が足りないので論理エラー")
            return 0
        }

        // ピン留めを除外して上位から指定件数ぶん取得する
        val targetStatusList = if ((statusList[0] as? StatusListData)?.pinnedTweet == true) {
            // A pinned tweet at index 0 shifts the window by one, e.g. insertedCount 3 takes
            // indices 1 to 3.
            statusList.subList(1, 1 + insertedCount)
        } else {
            statusList.subList(0, insertedCount)
        }.mapIndexedNotNull { index, data ->
            val status = (data as? StatusListData)?.status
            // Rows that are not statuses are dropped, so the list may hold fewer than
            // insertedCount items.
            if (status == null) {
                logger.ii("[$index]: status を取得できないのでページャ等が間にあった => 対象外")
            }
            status
        }

        // 除外条件でチェックする
        targetStatusList.toList().forEachIndexed { index, status ->
            if (isNotifiableTweet(status, accountIdWIN, index, hideRT)) {
                count++
            }
        }

        logger.dd("通知対象のツイート: $count")
        return count
    }

    private fun isNotifiableTweet(
        status: Status,
        accountIdWIN: AccountIdWIN,
        index: Int,
        hideRT: Boolean
    ): Boolean {

        // 自分のRT
        if (status.isRetweet && status.user?.id == accountIdWIN.accountId.value) {
            // A null user never matches the account id, so such a status is not excluded here.
            logger.dd("[$index]: 自分のRTなので通知対象外")
            return false
        }

        // 自分のツイート
        if (!status.isRetweet && status.user?.id == accountIdWIN.accountId.value) {
            logger.dd("[$index]: 自分のツイートなので通知対象外")
            return false
        }

        // ミュート対象
        val isMuteTweet = if (status.isRetweet) {
            MuteChecker.isMuteRT(status, accountIdWIN.accountId, logger)
        } else {
            MuteChecker.isMuteTweet(status, accountIdWIN.accountId, logger)
        }
        // Any mute result other than None excludes the tweet.
        if (isMuteTweet != MuteCheckResult.None) {
            logger.dd("[$index]: ミュート対象ツイートなので通知対象外($isMuteTweet)")
            return false
        }

        // RT非表示タブでRT
        if (hideRT) {
            if (status.isRetweet) {
                logger.dd("[$index]: RT非表示タブでRTなので通知対象外")
                return false
            }
        }

        return true
    }
}
