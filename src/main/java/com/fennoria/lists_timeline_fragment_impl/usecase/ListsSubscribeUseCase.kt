/*
 * Subscribes the current account to the given user list by its id. The call runs inside
 * lastTwitterRequestDelegate.withProfile under its own path and name, within
 * FragmentCoroutineUtil.runWithTwitterInstanceFragment, and the result of that chain is returned.
 */
package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.UserList

class ListsSubscribeUseCase(
    private val fragment: ListsFragment,
    val list: UserList) {
    /**
     * The subscribed list as the API returns it, or null on failure.
     */
    suspend fun subscribeAsync(): UserList? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(fragment, null) { twitter ->
            fragment.pagerFragmentViewModel
                .lastTwitterRequestDelegate
                .withProfile(
                    "/twitter/SubscribeUserList",
                    "createUserListSubscription") {
                    twitter.createUserListSubscription(list.id)
                }
        }
    }
}
