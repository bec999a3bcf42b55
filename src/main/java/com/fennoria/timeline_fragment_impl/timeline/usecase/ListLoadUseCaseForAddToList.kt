/*
 * Fetches the user lists owned by the tab's account in one request of up to 1000 entries from
 * cursor -1. The request runs through the fragment's Twitter-instance runner with a loading
 * message and is profiled by lastTwitterRequestDelegate.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import twitter4j.PagableResponseList
import twitter4j.UserList

class ListLoadUseCaseForAddToList(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    suspend fun loadAsync(): PagableResponseList<UserList>? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading lists...") { twitter ->
            logger.dd("request account id[${f.tabAccountId.value}]")
            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "getUserListsOwnerships", false) {
                twitter.getUserListsOwnerships(f.tabAccountId.value, 1000, -1L)
            }
        }
    }
}
