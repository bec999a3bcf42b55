package com.fennoria.pf_timeline_fragment_impl.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import mastodon4j.api.entity.Relationship

/**
 * The tab account's relationship to one Mastodon account (following or not, ...).
 */
class MstRelationshipLoader(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    /**
     * Null when the request failed (the error is shown) or the answer held no relationship.
     */
    suspend fun loadRelationshipAsync(accountId: Long): Relationship? {
        return FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, null) { client ->
            logger.ii("getRelationships[$accountId]")
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(null, "getRelationships", false) {
                client.accounts.getRelationships(listOf(accountId)).execute()
            }.firstOrNull()
        }
    }
}
