/*
 * Loads the blocked tweet ids for the main account. It returns early when no account is
 * authenticated or when the per-account repository is already loaded.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.AppCache
import com.fennoria.core.FennoRiaInterface
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay

class AutoLoadBlocksTweetIdsUseCase(private val tp: FennoRiaInterface) {
    private val logger: MyLogger by lazy { tp.logger }

    suspend fun loadAsync() {
        val accountId = tp.accountProvider.mainAccountId
        if (accountId.isDefaultAccountId()) {
            logger.dd("未認証なので実行しない")
            return
        }

        logger.dd("start: account[$accountId]")

        val repository = AppCache.getBlocksTweetIdsRepository(accountId)
        if (repository.isLoaded()) {
            logger.dd("既にデータがあるので実行しない(画面復帰時などのため)")
            return
        }

        // This pause comes only after both early-return checks have passed.
        delay(200) // wait
        val result = repository.loadAsync()
        logger.dd("loaded[$result]")
    }
}
