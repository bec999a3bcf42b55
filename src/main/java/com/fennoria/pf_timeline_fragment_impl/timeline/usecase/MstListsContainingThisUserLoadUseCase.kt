/*
 * Asks the server which lists contain a given account and reduces the answer to a LongArray of
 * list ids. The request goes through the delegate's withProfileRateLimit wrapper, not the plain
 * withProfile used by the other use cases.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import mastodon4j.api.entity.Account

class MstListsContainingThisUserLoadUseCase(
    private val f: PagerFragmentImpl,
    val mTargetUser: Account
) {
    private val logger = f.logger

    suspend fun loadAsync(): LongArray? {
        return FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, null) { client ->
            logger.ii("getUserListMemberships[${mTargetUser.acct}]")
            val ret = f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfileRateLimit(
                null,
                "getListsContainingThisAccount",
                false
            ) {
                client
                    .accounts
                    .getListsContainingThisAccount(mTargetUser.id)
                    .execute()
            }
            // Only the ids from the returned page part are kept. For example, lists 3 and 7 give
            // [3, 7], and an empty part gives an empty array.
            ret.part.map { it.id }.toLongArray()
        }
    }
}
