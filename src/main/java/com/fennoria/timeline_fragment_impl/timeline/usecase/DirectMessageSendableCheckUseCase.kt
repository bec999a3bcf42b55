/*
 * Looks up the friendship relationship between the tab's account and a given screen name.
 * checkAsync passes a loading label to runWithTwitterInstanceFragment, and that helper supplies
 * the Twitter instance for the lookup. The result is null when no screen name was given or when it
 * matches the tab account's own.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import com.fennoria.domain.ScreenName
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.util.FragmentCoroutineUtil
import jp.quasatro.util.MyLogger
import twitter4j.Relationship
import twitter4j.Twitter

class DirectMessageSendableCheckUseCase(private val f: PagerFragmentImpl, private val mScreenName: ScreenName?) {
    private val logger: MyLogger = f.logger

    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): Relationship? {
        if (mScreenName != null) {
            val myScreenName = f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
            // If the account's own screen name is unknown (null), this is always true, so the
            // lookup runs.
            if (mScreenName != myScreenName) {
                return f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfile(null, "showFriendship", false) {
                    // The source is the Twitter instance's own screen name; the target is the
                    // string inside mScreenName.
                    twitter.showFriendship(twitter.screenName, mScreenName.screenName)
                }
            }
        }

        // Reached for both a null screen name and the tab's own account.
        logger.dd("no screenname (may be me?)")
        return null
    }

    suspend fun checkAsync(
    ): Relationship? {
        return FragmentCoroutineUtil.runWithTwitterInstanceFragment(f,"Loading...") { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }
}
