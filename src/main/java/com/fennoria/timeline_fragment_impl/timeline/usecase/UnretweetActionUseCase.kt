/*
 * Undoes the signed-in account's retweet of a status shown in a timeline fragment. The request
 * runs on the IO dispatcher inside the fragment's network-loading wrapper. doUnretweet chooses
 * which id to send, times the call through the pager view model's request delegate and saves the
 * result through the fragment's view model. startAsync turns a not-found error into
 * AlreadyUnretweeted and rethrows every other failure.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.AccountId
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class UnretweetActionUseCase(
    private val f: TimelineFragment,
    private val mStatus: Status,
    private val mAccountId: AccountId
) {
    private val logger: MyLogger = f.logger

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun startAsync(): Result {
        logger.dd("start")

        try {
            FragmentCoroutineUtil.networkLoading(f) {
                withContext(Dispatchers.IO) {
                    val twitter = Twitter4JUtil.getTwitterInstance(mAccountId)     // TODO: 引数で渡して良いはず
                    doUnretweet(twitter)
                }
            }
            logger.dd("done, start after logic")
            // yield throws CancellationException if the coroutine was cancelled during the
            // request, so no result is returned after cancellation.
            yield()

            // 終了
            return Result.Unretweeted
        } catch (e: TwitterException) {
            logger.w(e)
            // Also checks for cancellation first, so a cancelled coroutine does not reach the
            // not-found handling.
            yield()

            // resource not found の場合は削除済みとみなして中断せずに継続する
            if (e.resourceNotFound()) {
                logger.dd("削除済みなので成功とみなす")
                return Result.AlreadyUnretweeted
            }

            // その他の例外はここで終了
            throw e
        } catch (e: Throwable) {
            logger.ee("catch")
            logger.ee(e)
            throw e
        }
    }

    /**
     * Sends currentUserRetweetId unless it is -1, the value meaning no known retweet id, and
     * otherwise sends the status's own id. For example, a retweet id of 42 sends 42. On not-found
     * it still saves mStatus for deletion before rethrowing.
     */
    internal fun doUnretweet(twitter: Twitter): Status {
        return try {
            val updatedStatus = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/Unretweet",
                "unRetweetStatus"
            ) {
                // current_user_retweet を見て有れば current_user_retweet.id で削除する
                if (mStatus.currentUserRetweetId != -1L) {
                    logger.dd("unRetweetStatus, current_user_retweet.id[${mStatus.currentUserRetweetId}]")
                    twitter.unRetweetStatus(mStatus.currentUserRetweetId)
                } else {
                    logger.dd("unRetweetStatus, status.id[${mStatus.id}]")
                    twitter.unRetweetStatus(mStatus.id)
                }
            }

            // 成功時のDB保存処理
            f.viewModel.saveToDatabaseForDeleteAction(updatedStatus)

            // 成功
            updatedStatus
        } catch (e: TwitterException) {
            if (e.resourceNotFound()) {
                // 失敗(削除済み)時のアクション
                f.viewModel.saveToDatabaseForDeleteAction(mStatus)
            }
            throw e
        }
    }

    /**
     * Both values mean success to the caller; failures leave startAsync as exceptions.
     */
    enum class Result {
        Unretweeted,            // リツイートを取り消し
        AlreadyUnretweeted,     // 削除済みなので成功とみなす
    }

}
