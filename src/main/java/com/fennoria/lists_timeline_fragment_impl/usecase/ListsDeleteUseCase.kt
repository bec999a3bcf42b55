/*
 * Deletes the given user list by its id. The call runs inside
 * lastTwitterRequestDelegate.withProfile under a path and a name, within
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment, and the result of that chain is returned.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.UserList

class ListsDeleteUseCase(
    private val fragment: ListsFragment,
    val list: UserList) {
    /**
     * The deleted list as the API returns it, or null on failure.
     */
    suspend fun deleteAsync(): UserList? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(fragment, null) { twitter ->
            fragment.pagerFragmentViewModel
                .lastTwitterRequestDelegate
                .withProfile(
                    "/twitter/DestroyUserList",
                    "destroyUserList") {
                    twitter.destroyUserList(list.id)
                }
        }
    }
}
