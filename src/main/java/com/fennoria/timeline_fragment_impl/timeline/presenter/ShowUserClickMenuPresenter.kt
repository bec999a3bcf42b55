/*
 * Shows the click menu for a user in a timeline. The menu holds the shared user entries from
 * ClickMenuDelegate, an add-to-list entry, entries that depend on the pane type, a browser link
 * and a color-label item. A null user or a detached fragment returns before any dialog is built.
 * Otherwise the created dialog is stored in f.currentDialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem
import twitter4j.User

class ShowUserClickMenuPresenter(private val f: TimelineFragment) {
    fun show(user: User?) {
        user ?: return

        val context = f.activity ?: return
        val builder: IconAlertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        builder.setTitle("@${user.screenName}")
        ClickMenuDelegate(f).addUserMenu(builder, user)

        builder.addMenu(R.string.menu_add_list, TPIcons.addToList) {
            ListMemberPresenter(f).addListMember(user = user)
        }

        val paneInfo = f.paneInfo
        // Only list-member and block panes get an extra removal entry, and every other pane type
        // adds nothing here.
        when (paneInfo.type) {
            PaneType.TW_LIST_MEMBER -> {
                // A null owner screen name in the pane parameters also passes the ownership check
                // below.
                val paneScreenName = paneInfo.param.screenName
                // only lists owned by the tab account allow removing members
                if (paneScreenName == null || paneScreenName == f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName) {
                    builder.addMenu(R.string.menu_delete_user_from_list, TPIcons.delete) {
                        ListMemberPresenter(f).confirmRemoveListMember(user = user)
                    }
                }
            }
            // The unblock entry is added for any user shown in a blocks pane, with no check
            // against the block cache.
            PaneType.TW_BLOCKS -> {
                builder.addMenu(R.string.menu_delete_from_block_list, TPIcons.block) {
                    BlockUserPresenter(f).confirmUnblockUser(user) {
                        f.onAfterDestroyBlockUser(it)
                    }
                }
            }
            else -> {
            }
        }

        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            f.fennoRiaActivity?.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(screenName = user.screenName))
        }

        builder.addColorLabelItem(f.fennoRiaActivity, f.fennoRiaActivity?.getMainUseCaseProvider(), user)

        val dialog: IconAlertDialog = builder.create()
        dialog.show()

        // This runs only after the dialog has been created and shown, so early returns leave the
        // previous currentDialog as it was.
        f.currentDialog = dialog
    }

}
