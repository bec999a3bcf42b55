/*
 * Loads the repository returned by AppCache.getBlocksUserIdsRepository for the main account,
 * returning early for the default (unauthenticated) account or for already-loaded data without
 * forceReload, and logs the result.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay

class AutoLoadBlocksUserIdsUseCase(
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
        val targetRepo = AppCache.getBlocksUserIdsRepository(account)
        // Skipping needs both conditions: forceReload true always loads, and a repository not yet
        // loaded is loaded even without force.
        if (targetRepo.isLoaded && !forceReload) {
            logger.dd("既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)")
            return
        }

        delay(200L)

        val loaded = targetRepo.loadAsync(forceReload)
        logger.dd("loaded[$loaded]")
    }
}
