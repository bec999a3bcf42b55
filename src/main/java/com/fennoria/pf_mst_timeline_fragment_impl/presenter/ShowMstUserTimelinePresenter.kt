/*
 * Opens the main screen on a user-timeline deck for the tab's account, passing the user's screen
 * name, user id and whether to show the profile.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenNameUserWIN
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl

/**
 * Opens the main screen on the user's toots, for the tab's account.
 */
class ShowMstUserTimelinePresenter(private val f: PagerFragmentImpl) {

    fun showUserTimeline(user: ScreenNameUserWIN, showProfile: Boolean) {
        // The deck type MST_USERTIMELINE and the tab account go into the intent itself.
        val intent = f.activityProvider.createMainActivityIntentForMastodon(f.requireContext(), DeckType.MST_USERTIMELINE, f.tabAccountIdWIN)
        intent.putExtra("SHOW_PROFILE", showProfile)
        intent.putExtra("TARGET_DATA", user.screenNameWIN.screenName.rawValue)
        intent.putExtra("USER_ID", user.userId)
        // When there is no activity or launcher, the safe calls do nothing.
        f.fennoRiaActivity?.timelineLauncher?.launch(intent)
    }
}
