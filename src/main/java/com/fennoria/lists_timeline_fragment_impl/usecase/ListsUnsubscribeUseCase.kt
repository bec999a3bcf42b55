package com.fennoria.lists_timeline_fragment_impl.usecase

import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.UserList

class ListsUnsubscribeUseCase(
    private val fragment: ListsFragment,
    val list: UserList) {
    suspend fun unsubscribeAsync(): UserList? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(fragment, null) { twitter ->
            fragment.pagerFragmentViewModel
                .lastTwitterRequestDelegate
                .withProfile(
                    "/twitter/UnscribeUserList",
                    "destroyUserListSubscription") {
                    // The UserList returned by the unsubscribe call becomes the result of
                    // unsubscribeAsync, run through withProfile under this path and name.
                    twitter.destroyUserListSubscription(list.id)
                }
        }
    }
}
