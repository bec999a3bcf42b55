/*
 * Builds intents that open another deck for a given user under the fragment's account tab, and
 * launches them through the hosting activity's timeline launcher. Most methods create a
 * main-activity intent for a DeckType and fragment.tabAccountId, put the screen name under
 * "TARGET_DATA", and launch it. The two public showUserTimeline overloads first cache the User in
 * DBCache.sUserCacheByScreenName, keyed by screen name, and then hand off to the private overload.
 * The media-only timeline uses its own intent factory instead.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.db_api.DBCache
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameUser
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import twitter4j.User

class ShowUserTimelinePresenter(private val fragment: PagerFragmentImpl) {
    /**
     * Shared by both public showUserTimeline overloads, this adds the SHOW_PROFILE flag next to
     * the target screen name on a USERTIMELINE intent.
     */
    private fun showUserTimeline(name: ScreenName, showProfile: Boolean) {
        val activityProvider = fragment.activityProvider
        val intent = activityProvider.createMainActivityIntent(fragment.requireContext(), DeckType.USERTIMELINE, fragment.tabAccountId)
        intent.putExtra("SHOW_PROFILE", showProfile)
        intent.putExtra("TARGET_DATA", name.screenName)
        // Through the ?. chain, when the fragment has no activity or the activity has no launcher,
        // the intent is built but never launched.
        fragment.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }

    fun showUserFavorites(snu: ScreenNameUser) {
        val activityProvider = fragment.activityProvider
        val intent = activityProvider.createMainActivityIntent(fragment.requireContext(), DeckType.LIKE, fragment.tabAccountId)
        intent.putExtra("TARGET_DATA", snu.screenName.screenName)
        fragment.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }

    fun showUserLists(snu: ScreenNameUser) {
        val activityProvider = fragment.activityProvider
        val intent = activityProvider.createMainActivityIntent(fragment.requireContext(), DeckType.LISTS, fragment.tabAccountId)
        intent.putExtra("TARGET_DATA", snu.screenName.screenName)
        fragment.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }

    fun showUserQuotedTweets(snu: ScreenNameUser) {
        val activityProvider = fragment.activityProvider
        val intent = activityProvider.createMainActivityIntent(fragment.requireContext(), DeckType.QUOTED_TWEETS_OF_USER, fragment.tabAccountId)
        intent.putExtra("TARGET_DATA", snu.screenName.screenName)
        fragment.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }

    fun showUserTimeline(snu: ScreenNameUser) {
        // The user is cached only when snu carries one, and this overload always opens the
        // timeline with showProfile false.
        snu.user?.let { user ->
            DBCache.sUserCacheByScreenName.put(ScreenName(user.screenName), user)
        }
        showUserTimeline(snu.screenName, false)
    }

    /**
     * ユーザーのプロフィールと Timeline を表示する
     */
    fun showUserTimeline(user: User?, showProfile: Boolean) {
        // A null user returns at once, so nothing is cached or launched.
        user ?: return
        val name = ScreenName(user.screenName)
        DBCache.sUserCacheByScreenName.put(name, user)
        showUserTimeline(name, showProfile)
    }

    fun showUserTimelineMediaOnly(snu: ScreenNameUser) {
        val activityProvider = fragment.activityProvider
        // The possibly null User and the ScreenName are passed to the factory, and no TARGET_DATA
        // extra is added here.
        val intent = activityProvider.createMainActivityMediaOnlyUserTimelineIntent(
            fragment.requireContext(),
            fragment.tabAccountId,
            snu.user,
            snu.screenName
        )
        fragment.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }
}
