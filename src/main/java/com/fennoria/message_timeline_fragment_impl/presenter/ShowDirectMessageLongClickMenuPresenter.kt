/*
 * Builds and shows the long-press menu for one direct message in a timeline fragment. show works
 * out the other party of the conversation from the tab's account id and loads that user from the
 * fragment's raw data repository. It then fills an icon alert dialog with scroll, delete and
 * block/mute entries, plus a debug entry in debug mode. Each entry's action calls back into the
 * fragment or into a use case or presenter built on it.
 */
package com.fennoria.message_timeline_fragment_impl.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageDeleteUseCase
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowBlockSpamMenuPresenter
import com.fennoria.timeline_fragment_impl.timeline.presenter.ShowTweetDebugMenuPresenter
import jp.quasatro.util.TkConfig
import twitter4j.DirectMessage

class ShowDirectMessageLongClickMenuPresenter(
    private val mFragment: TimelineFragment
) {
    fun show(dm: DirectMessage): Boolean {
        // Without an activity nothing is shown, but true is still returned, so the long click
        // counts as handled.
        val activity = mFragment.activity ?: return true
        val isSelf = mFragment.tabAccountId.value == dm.senderId
        // The counterpart is the recipient when the tab account sent the message, otherwise the
        // sender; e.g. tab account 10, sender 10, recipient 20 gives 20.
        val accountId = if (isSelf) dm.recipientId else dm.senderId
        // A counterpart missing from the repository also ends with true and no dialog.
        val user = mFragment.rawDataRepository.loadUser(accountId) ?: return true

        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            // The title is "message_for" for messages the tab account sent and "message_from" for
            // received ones, both with the @screenName.
            val title = if (isSelf) {
                mFragment.getString(R.string.message_for, "@" + user.screenName)
            } else {
                mFragment.getString(R.string.message_from, "@" + user.screenName)
            }
            setTitle(title)

            // list
            addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
                mFragment.onClickToolbarScrollToTopButton()
            }
            addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
                mFragment.onClickToolbarScrollToBottomButton()
            }
            addMenu(R.string.menu_delete_message, TPIcons.delete) {
                MessageDeleteUseCase(mFragment, dm).showDeleteConfirmDialog()
            }
            addMenu(R.string.menu_misc_block_mute, TPIcons.block) {
                ShowBlockSpamMenuPresenter(mFragment).showUserBlockSpamMenu(
                    user,
                    { mFragment.onAfterBlockUser(it) },
                    { mFragment.onAfterDestroyBlockUser(it) })
            }
            // The debug entry's label carries the message id, so it is only built when debug mode
            // is on.
            if (TkConfig.debugMode.value) {
                addMenu(mFragment.getString(R.string.menu_debug) + ":" + dm.id, TPIcons.debugInfo) {
                    ShowTweetDebugMenuPresenter(mFragment).showDebugMenuForDM(dm)
                }
            }
        }

        alertDialogBuilder.create().show()
        return true
    }
}
