package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import com.fennoria.domain.AccountIdWIN
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

internal suspend fun GetMstBoostedUsersUseCase.fetchBoostedUsers(accountIdWIN: AccountIdWIN, statusId: Long): List<Account> {
    val client = Mastodon4jUtil.getMastodonClient(accountIdWIN, logger)
    // Page size comes from the configured tweetGetCount; one request is made, so further boosters
    // beyond that page are omitted.
    val range = Range(limit = TPConfig(logger).tweetGetCount)
    val pageable = client.statuses.getRebloggedBy(statusId, range).execute()
    return if (pageable.part.isEmpty()) {
        listOf()
    } else {
        pageable.part
    }
}
