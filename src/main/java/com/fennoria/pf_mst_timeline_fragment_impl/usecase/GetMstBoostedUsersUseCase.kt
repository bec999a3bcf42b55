/*
 * Fetches, with the tab account's Mastodon client, one page of the accounts that boosted a toot,
 * the page size being the tweets-per-request setting read fresh on each call.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

/**
 * Holder of the fetch of a toot's boosters (fetchBoostedUsers).
 */
class GetMstBoostedUsersUseCase(val logger: MyLogger) {
    internal suspend fun fetchBoostedUsers(accountIdWIN: AccountIdWIN, statusId: Long): List<Account> {
        val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
        val range = Range(limit = TPConfig(logger).tweetGetCount)
        val pageable = client.statuses.getRebloggedBy(statusId, range).execute()
        // An empty page yields a new empty list instead of the page's own list.
        return if (pageable.part.isEmpty()) {
            listOf()
        } else {
            pageable.part
        }
    }
}
