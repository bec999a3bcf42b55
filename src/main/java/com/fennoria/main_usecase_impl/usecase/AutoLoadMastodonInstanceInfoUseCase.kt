/*
 * Ensures the instance info for the main account's instance is current, loading it only when
 * MstInstanceInfoRepository reports it expired, and returns whether usable info is available.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.repository.MstInstanceInfoRepository
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.delay
import mastodon4j.api.exception.MastodonException

class AutoLoadMastodonInstanceInfoUseCase(
    private val tp: FennoRiaInterface,
) {
    private val logger: MyLogger by lazy { tp.logger }

    suspend fun loadAsync(forceReload: Boolean): Boolean {
        val account = tp.accountProvider.mainAccountIdWIN

        if (account.isDefaultAccountId()) {
            logger.dd("未認証なので実行しない")
            return false
        }

        logger.dd("start: account[$account] => instance[${account.instanceName}]")
        // 期限切れの場合のみ処理する
        val targetRepo = MstInstanceInfoRepository(logger, account.instanceName)
        // Unexpired info returns true with no load at all; forceReload does not bypass this check
        // and only reaches loadAsync.
        if (targetRepo.expired.not()) {
            logger.dd("期限内なので取得不要")
            return true
        }

        delay(200L)

        val instance = try {
            targetRepo.loadAsync(forceReload)
        } catch (e: MastodonException) {
            logger.ee(e)
            null
        }
        logger.dd("loaded[${instance?.title}]")
        return instance != null
    }
}
