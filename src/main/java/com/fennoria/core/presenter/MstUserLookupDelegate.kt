package com.fennoria.core.presenter

import android.app.Activity
import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.Account
import mastodon4j.api.exception.MastodonException

/**
 * Finds a Mastodon user (by acct) as the given account's instance knows it.
 */
class MstUserLookupDelegate(private val logger: MyLogger, private val activity: Activity) {

    /**
     * null when the instance does not know the user or the request fails.
     */
    suspend fun findUserOnOtherInstance(acct: String, accountIdWIN: AccountIdWIN): Account? = withContext(Dispatchers.IO) {
        try {
            Mastodon4jUtil.getMastodonClient(accountIdWIN, logger).accounts.lookup(acct).execute()
        } catch (e: MastodonException) {
            logger.w(e)
            null
        }
    }
}
