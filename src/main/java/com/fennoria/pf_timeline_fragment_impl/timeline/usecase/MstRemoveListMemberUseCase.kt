/*
 * Removes one account from one list on the server, then fetches that list again and returns it.
 * Both calls run inside the same delegate block, so the reload follows the removal call, and the
 * helper is given a "Loading..." text where the load use cases pass null.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.delay
import mastodon4j.api.entity.MstList

class MstRemoveListMemberUseCase(
    private val f: PagerFragmentImpl,
    val mTargetListId: Long,
    val mTargetUserId: Long
) {
    val logger = f.logger

    suspend fun startAsync(): MstList? {
        logger.dd("start")

        return FragmentCoroutineUtil.runWithMastodonInstanceFragment(
            f,
            "Loading..."
        ) { client ->

            logger.dd("removeAccountFromList: listId[$mTargetListId], userId[$mTargetUserId]")
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/RemoveAccountFromList",
                "removeAccountFromList"
            ) {
                // The single user id is wrapped into a one-element LongArray because this call
                // takes a batch of ids.
                client.lists.removeAccountsFromList(mTargetListId, listOf(mTargetUserId).toLongArray())

                logger.dd("removed. now reloading list.")
                // Suspends for 300 ms between removal and reload without blocking the thread.
                delay(300L)

                // リストの情報を再取得して返す
                client.lists.getList(mTargetListId).execute()
            }
        }
    }
}
