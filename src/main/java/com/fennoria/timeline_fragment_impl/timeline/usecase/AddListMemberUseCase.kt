/*
 * Adds one user to one list on behalf of a pager fragment. FragmentCoroutineUtil runs the request
 * with the fragment's Twitter instance while showing "Loading...", and the call is wrapped in
 * lastTwitterRequestDelegate.withProfile under the given path and name.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.UserList

/**
 * Both ids are fixed at construction, so each instance adds one user to one list.
 */
class AddListMemberUseCase(
    private val pagerFragment: PagerFragmentImpl,
    private val mTargetListId: Long,
    private val mTargetUserId: Long
) {
    private val logger: MyLogger = pagerFragment.logger

    /**
     * Adds mTargetUserId to list mTargetListId and returns the UserList from createUserListMember,
     * or null when the request failed.
     */
    suspend fun startAsync(): UserList? {
        logger.dd("start")
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(
            pagerFragment,
            "Loading..."
        ) { twitter ->
            logger.dd("CreateMember: listId[$mTargetListId], userId[$mTargetUserId]")
            pagerFragment.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/CreateUserListMember",
                "createUserListMember"
            ) {
                twitter.createUserListMember(mTargetListId, mTargetUserId)
            }
        }
    }
}
