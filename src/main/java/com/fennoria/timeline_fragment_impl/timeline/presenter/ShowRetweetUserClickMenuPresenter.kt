/*
 * Builds and shows a dialog of actions for a retweeting user. The dialog holds the shared user
 * items from ClickMenuDelegate, then add to list, search around the given status, open the profile
 * in an external browser, and a color label item. Each item's helper is created only when that
 * item is tapped. The finished dialog is kept in the fragment's currentDialog. Nothing is shown if
 * the fragment has no activity.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.SearchAroundTweetsUseCase
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem
import twitter4j.Status
import twitter4j.User

class ShowRetweetUserClickMenuPresenter(
    private val f: TimelineFragment
) {
    fun show(user: User, status: Status) {
        // A fragment with no activity returns before any builder is made.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + user.screenName)

        ClickMenuDelegate(f).addUserMenu(builder, user)
        builder.addMenu(R.string.menu_add_list,
                TPIcons.addToList) {
            ListMemberPresenter(f).addListMember(user)
        }

        builder.addMenu(R.string.menu_search_around_tweets,
                TPIcons.searchAroundTweets) {
            SearchAroundTweetsUseCase(f).startSearch(user, status)
        }

        // "ブラウザで開く"を挿入
        builder.addMenu(R.string.browser_open_browser_button,
                TPIcons.shareWithBrowser) {
            // fennoRiaActivity is read at tap time, and the tap does nothing if it is null.
            f.fennoRiaActivity?.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.screenName))
        }

        val fennoRiaActivity = f.fennoRiaActivity
        // When fennoRiaActivity is null, a null provider is passed on to the color label item.
        builder.addColorLabelItem(activity, fennoRiaActivity?.mainUseCaseProvider, user)

        val dialog = builder.create()
        dialog.show()
        // The reference is stored after show(), so the fragment holds the dialog that is on
        // screen.
        f.currentDialog = dialog
    }

}
