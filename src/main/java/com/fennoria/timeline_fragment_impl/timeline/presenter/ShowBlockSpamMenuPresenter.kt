/*
 * Builds and shows a dialog titled with the user's @screen name, offering either block or unblock
 * plus a spam report. Which of block or unblock appears depends on the cached block list for the
 * fragment's tab account. Each menu item only starts a confirmation flow in BlockUserPresenter or
 * ReportSpamUserUseCase. The callbacks given here are passed on to that presenter.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.AppCache
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.usecase.ReportSpamUserUseCase
import twitter4j.User

class ShowBlockSpamMenuPresenter(private val f: PagerFragmentImpl) {
    fun showUserBlockSpamMenu(user: User?, afterBlocked: (User) -> Unit, afterUnblocked: (User) -> Unit) {
        if (user == null) return
        // A null user, or a fragment with no activity, makes the method return without showing
        // anything.
        val activity = f.activity ?: return
        val screenName = user.screenName
        val builder = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            setTitle("@$screenName")
            // The block state is read once when the dialog is built, so the items reflect the
            // cache at that moment, not when an item is tapped.
            if (AppCache.getBlocksUserIdsRepository(f.tabAccountId).isBlocking(user.id)) {
                addMenu(R.string.menu_delete_from_block_list, TPIcons.block) {
                    BlockUserPresenter(f).confirmUnblockUser(user, afterUnblocked)
                }
            } else {
                addMenu(R.string.menu_block, TPIcons.block) {
                    BlockUserPresenter(f).confirmBlockUser(user, afterBlocked)
                }
            }
            addMenu(R.string.menu_spam, TPIcons.spam) {
                ReportSpamUserUseCase(f).confirmReportSpam(user)
            }
        }
        builder.create().show()
    }
}
