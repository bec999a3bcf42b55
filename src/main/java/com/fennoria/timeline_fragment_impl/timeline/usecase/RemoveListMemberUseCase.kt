/*
 * Removes one user from one list. startAsync must run in a coroutine; FragmentCoroutineUtil
 * supplies the Twitter instance and a "Loading..." message. The destroyUserListMember call runs
 * inside withProfile, labelled with its endpoint path and method name, and its UserList result,
 * possibly null, is returned.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.UserList

class RemoveListMemberUseCase(
    private val pagerFragment: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long
) {
    private val logger: MyLogger = pagerFragment.logger

    suspend fun startAsync(): UserList? {
        logger.dd("start")
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(
            pagerFragment,
            "Loading..."
        ) { twitter ->
            logger.dd("DestroyMember: listId[$mTargetListId], userId[$mTargetUserId]")
            pagerFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/DestroyUserListMember",
                "destroyUserListMember"
            ) {
                twitter.destroyUserListMember(mTargetListId, mTargetUserId)
            }
        }
    }
}
