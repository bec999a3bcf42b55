/*
 * Follows the same flow as the blocks loader but for AppCache.getNoRetweetsIdsRepository: skip the
 * default account, skip loaded data unless forceReload is set, otherwise wait and load, logging
 * the value the repository returns.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay

class AutoLoadNoRetweetsIdsUseCase(
    private val tp: FennoRiaInterface,
) {
    private val logger: MyLogger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean) {
        val account = tp.accountProvider.mainAccountId

        if (account.isDefaultAccountId()) {
            logger.dd("未認証なので実行しない")
            return
        }

        logger.dd("start: account[$account], forceReload[$forceReload]")
        val targetRepo = AppCache.getNoRetweetsIdsRepository(account)
        if (targetRepo.isLoaded && !forceReload) {
            logger.dd("既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)")
            return
        }

        // The 200 ms delay is cancellable, so cancelling the calling coroutine during it ends the
        // call before any load starts.
        delay(200L)

        val loaded = targetRepo.loadAsync(forceReload)
        logger.dd("loaded[$loaded]")
    }
}
