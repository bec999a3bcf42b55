/*
 * Builds the profile screen's extra menu, whose entries depend on the view model: whether this is
 * the home profile tab, the isMe flag and the current follow relationship. Each entry hands off to
 * another presenter or starts an activity. The retweet entry first shows a confirmation dialog,
 * which launches the toggle on the fragment's coroutine target. The user is read from the fragment
 * once, at construction, so an instance created while that user is null never shows the menu.
 */
package com.fennoria.profile_fragment_impl.presenter

import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.domain.DeckType
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.profile_fragment_impl.ProfileFragment
import com.fennoria.profile_fragment_impl.R
import com.fennoria.profile_fragment_impl.usecase.RetweetTurnOnOffUseCase
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.timeline.presenter.ListMemberPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.MuteUserPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import jp.quasatro.ui.MyAlertDialog

internal class ShowUserOtherMenuPresenter(private val f: ProfileFragment) {

    private val viewModel = f.viewModel
    /**
     * Captured at construction, so later changes to the fragment's user are not seen by this
     * instance.
     */
    private val user = f.user

    // Retweet表示 ON/OFF ダイアログ表示 (その他メニュー経由)
    @Suppress("DEPRECATION")
    private fun showHideRetweetConfirmDialog() {
        val user = this.user ?: return
        // Both the user and the relationship are needed for the dialog text; if either is missing,
        // nothing appears.
        val relationship = viewModel.relationship.value ?: return
        val builder = MyAlertDialog.Builder(f.activity)
        val title: Int
        val message: String
        // The current retweet setting picks the wording: if retweets are wanted, the dialog offers
        // to turn them off, otherwise to turn them on. The message argument has the form
        // "name(@screenName)".
        if (relationship.isSourceWantRetweets) {
            title = R.string.turn_off_retweet_confirm_title
            message = f.getString(R.string.turn_off_retweet_confirm_message, user.name + "(@" + user.screenName + ")")
        } else {
            title = R.string.turn_on_retweet_confirm_title
            message = f.getString(R.string.turn_on_retweet_confirm_message, user.name + "(@" + user.screenName + ")")
        }
        builder.setTitle(title)
        builder.setMessage(message)
        // The toggle runs in a coroutine only after OK; Cancel just dismisses the dialog.
        builder.setPositiveButton(R.string.common_ok) { _, _ ->
            f.coroutineTarget.launch {
                RetweetTurnOnOffUseCase(f).startAsync()
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)

        builder.create().show()
    }

    fun showOtherMenu() {
        // そのほかメニュー
        val user = this.user ?: return
        // A null screen name also aborts the menu, because the reply search and mute entries are
        // built from it.
        val screenName = ScreenName(user.screenName ?: return)
        val context = f.requireContext()
        createIconAlertDialogBuilderFromIconProvider(context) // プロフ画面での「そのほか」メニュー
            .apply {
                setTitle(R.string.another_menu)
                // Compared with == false, so a null isHomeProfileTab hides the reply search entry
                // just as true does; the same holds for the list entry below.
                if (viewModel.isHomeProfileTab.value == false) {
                    addMenu(R.string.menu_user_reply_search, TPIcons.search) {
                        // ユーザー名返信検索
                        val newWord = "@$screenName"

                        // 検索ビューを明示指定
                        val intent = f.activityProvider.createMainActivityIntent(context, DeckType.SEARCH, f.tabAccountId)
                        // The search text is "@" plus the screen name, handed to the main activity
                        // opened on the search deck for this tab's account.
                        intent.putExtra("TARGET_DATA", newWord)
                        f.startActivity(intent)
                    }
                }
                addMenu(R.string.menu_show_image_timeline, TPIcons.picture) {
                    val activity = f.fennoRiaActivity
                    // Without a FennoRia activity, this entry does nothing.
                    if (activity != null) {
                        // The first attempt is to switch to an existing user-tweet pane whose
                        // parameters mark it as a media tab. Only when moveToTab reports false is
                        // a new media-only user timeline activity started.
                        if (
                            !activity.mainUseCaseProvider.moveTabPresenter(activity)
                            .moveToTab(
                                paneType = PaneType.TW_USER_TWEET,
                                f.tabAccountIdWIN
                            ) { it.param.isUserTweetMediaTab }
                        ) {
                            val intent = f.activityProvider.createMainActivityMediaOnlyUserTimelineIntent(
                                context,
                                f.tabAccountId,
                                user,
                                ScreenName(user.screenName)
                            )
                            f.startActivity(intent)
                        }
                    }
                }
                // A null isMe counts as not me, so the retweet, mute and block entries can appear
                // while it is still unknown.
                val isMe = viewModel.isMe.value ?: false
                val relationship = viewModel.relationship.value
                // The retweet entry is offered only for an account already followed, and its label
                // shows the action that would change the current setting.
                if (isMe.not() && relationship?.isSourceFollowingTarget == true) {
                    addMenu(
                        if (relationship.isSourceWantRetweets) {
                            R.string.hide_retweet
                        } else {
                            R.string.show_retweet
                        },
                        TPIcons.viewRetweet,
                    ) {
                        showHideRetweetConfirmDialog()
                    }
                }
                if (viewModel.isHomeProfileTab.value == false) {
                    addMenu(R.string.menu_add_list, TPIcons.addToList) {
                        ListMemberPresenter(f).addListMember(this@ShowUserOtherMenuPresenter.user)
                    }
                }
                addMenu(com.fennoria.timeline_fragment_impl.R.string.menu_open_with_official_app, TPIcons.twitter) {
                    // The early return in showOtherMenu guarantees the captured user is non-null
                    // by the time this entry is tapped.
                    val url = TwitterUrlUtil.createTwitterUserUrl(this@ShowUserOtherMenuPresenter.user!!.screenName)
                    OpenOfficialAppPresenter(f.requireActivity(), f.logger)
                        .openTwitterAppWithConfirm(url)
                }
                if (!isMe) {
                    // ミュート
                    addMenu(R.string.menu_mute, TPIcons.mute) {
                        // ミュート画面の表示
                        MuteUserPresenter(f).confirmUserMute(screenName)
                    }
                }
                // Kept separate from the mute block above, but it uses the same condition, so both
                // entries appear together.
                if (!isMe) {
                    addMenu(R.string.menu_misc_block_mute, TPIcons.block) {
                        // Both block and unblock reload the profile so the page reflects the change.
                        ShowBlockSpamMenuPresenter(f).showUserBlockSpamMenu(
                            this@ShowUserOtherMenuPresenter.user,
                            afterBlocked = {
                                // プロフのリロードを行う
                                f.doReload()
                            },
                            afterUnblocked = {
                                f.doReload()
                            }
                        )
                    }
                }
            }
            .show()
    }
}
