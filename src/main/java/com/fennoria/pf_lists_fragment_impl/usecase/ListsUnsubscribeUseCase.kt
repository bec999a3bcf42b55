/*
 * Unsubscribes the current account from the given Twitter user list, running the call on a Twitter
 * instance obtained through the fragment, and returns the list that the API call yields.
 */
package com.fennoria.pf_lists_fragment_impl.usecase

import com.fennoria.pf_lists_fragment_impl.ListsFragment
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.UserList

class ListsUnsubscribeUseCase(
    private val f: ListsFragment,
    val list: UserList
) {
    suspend fun unsubscribeAsync(): UserList {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, null) { twitter ->
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(
                "/twitter/UnscribeUserList",
                "destroyUserListSubscription",
            ) {
                // Only the list's id is sent; the rest of the stored list object is not used here.
                twitter.destroyUserListSubscription(list.id)
            }
        }
    }
}
