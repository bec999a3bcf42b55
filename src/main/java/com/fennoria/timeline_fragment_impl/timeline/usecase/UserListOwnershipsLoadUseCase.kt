/*
 * Collects the ids of every user list the target user belongs to. It requests one page after
 * another through the rate-limit wrapper until the cursor runs out.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil

import jp.quasatro.util.MyLog

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class UserListOwnershipsLoadUseCase(private val f: PagerFragmentImpl, private val mTargetUser: User) {
    @Throws(TwitterException::class)
    fun doInBackgroundWithInstanceFragment(
        twitter: Twitter,
        f: PagerFragmentImpl
    ): LongArray {
        // Twitter paging starts at cursor -1, and a next cursor of 0 marks the last page, which
        // ends the loop.
        var cursor = -1L
        val list = mutableListOf<Long>()
        do {
            MyLog.ii("getUserListMemberships[${mTargetUser.screenName}] cursor[$cursor]")
            val pagableUserLists = f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(
                null,
                "getUserListMemberships",
                false
            ) {
                twitter.getUserListMemberships(mTargetUser.id, cursor, true)
            }
            for (userList in pagableUserLists) {
                list += userList.id
            }
            cursor = pagableUserLists.nextCursor
            MyLog.ii(" getUserListMemberships, updated cursor[$cursor]")
        } while (cursor > 0)
        // Copies the boxed list into a primitive array; if there are no memberships, the result is
        // an empty array.
        return LongArray(list.size) { list[it] }
    }

    suspend fun loadAsync(): LongArray? {
        // The Twitter instance comes from the fragment helper, and the constructor's fragment is
        // passed on as doInBackgroundWithInstanceFragment's own f.
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f, "Loading ownerships...") { twitter ->
            doInBackgroundWithInstanceFragment(twitter, f)
        }
    }
}
