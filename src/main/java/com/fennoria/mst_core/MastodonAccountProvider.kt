package com.fennoria.mst_core

import com.fennoria.domain.TPAccount
import jp.quasatro.util.MyLogger
import mastodon4j.MastodonClient

class MastodonAccountProvider(private val logger: MyLogger) {
    /**
     * The account's instance with its access token (TPAccount.token). Twitter accounts and
     * accounts without a token give null.
     */
    fun getMastodonClient(account: TPAccount): MastodonClient? {
        if (account.instanceName.isTwitter() || account.token.isEmpty()) {
            logger.ww("not a Mastodon account[${account.accountIdWIN}]")
            return null
        }
        return MastodonClient.Builder(account.instanceName.rawValue, MstConstants.sOkHttpClientBuilder, MstConstants.sGson)
            .accessToken(account.token)
            .build()
    }
}
