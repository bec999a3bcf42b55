/*
 * Adds one account to a Mastodon list, then fetches that list again and returns it from
 * startAsync. The client comes from FragmentCoroutineUtil.runWithMastodonInstanceFragment, and
 * both requests run inside the view model's withProfile block.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import kotlinx.coroutines.delay
import mastodon4j.MastodonClient
import mastodon4j.api.entity.MstList

class MstAddListMemberUseCase(
    private val f: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long
) {
    private val logger = f.logger

    suspend fun startAsync(): MstList? {
        logger.dd("start")

        return FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, "Loading...") { client: MastodonClient ->
            logger.dd("AddMember: listId[$mTargetListId], userId[$mTargetUserId]")

            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(
                "/m/CreateUserListMember",
                "createUserListMember"
            ) {
                // メンバーを追加
                client.getLists().addAccountsToList(mTargetListId, longArrayOf(mTargetUserId))

                logger.dd("added. now reloading list.")
                // Pauses 300 ms after the add finishes, before the list is read again.
                delay(300)

                // リストを取得しなおす
                client.getLists().getList(mTargetListId).execute()
            }
        }
    }
}
