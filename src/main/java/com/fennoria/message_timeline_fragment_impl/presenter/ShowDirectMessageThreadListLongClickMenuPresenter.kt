/*
 * Builds and shows the long-press menu for a direct message in the thread list, which offers more
 * actions than the single-message menu. These are reply, the user, URL/media and hashtag entries
 * added through ClickMenuDelegate, share, color label, copy and scrolling. The counterpart user is
 * the recipient of the tab account's own messages and the sender of any other. The dialog is
 * handed to the fragment with setCurrentDialog once shown.
 */
package com.fennoria.message_timeline_fragment_impl.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ShareMessageUseCase
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ClickMenuDelegate
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage

class ShowDirectMessageThreadListLongClickMenuPresenter(
    private val mFragment: TimelineFragment
) {
    @Suppress("DuplicatedCode")
    fun show(dm: DirectMessage): Boolean {
        // 自分が送信したメッセージか判定
        val isSelf = mFragment.tabAccountId.value == dm.senderId
        // E.g. tab account 10 with sender 10 and recipient 20 resolves to 20; sender 30 resolves
        // to 30.
        val accountId = if (isSelf) dm.recipientId else dm.senderId
        // Returning true with no activity still marks the long click as handled, only without a
        // menu.
        val activity = mFragment.activity ?: return true

        // A counterpart not found in the repository likewise yields true and no dialog.
        val user = mFragment.rawDataRepository.loadUser(accountId) ?: return true
        MyLog.dd("user[${user.screenName}]")

        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            val title = if (isSelf) {
                mFragment.getString(R.string.message_for, "@" + user.screenName)
            } else {
                mFragment.getString(R.string.message_from, "@" + user.screenName)
            }
            setTitle(title)

            // 返信
            addMenu(R.string.menu_reply, TPIcons.dm) {
                ReplyMessageUseCase(mFragment).replyMessage(dm, user)
            }
            // ユーザ
            val clickMenuPresenter = ClickMenuDelegate(mFragment)
            // The delegate appends items straight into this builder, so their place in the menu
            // follows the order of these calls.
            clickMenuPresenter.addUserItems(this, user, dm, null)
            // URL(s)
            clickMenuPresenter.addURLMediaItems(this, dm)
            // Hashtags
            clickMenuPresenter.addHashtagItems(this, dm)

            // メッセージをシェア
            addMenu(R.string.menu_share_message, TPIcons.shareWithOtherApps) {
                ShareMessageUseCase(mFragment).shareMessage(dm, user)
            }

            // 色
            addColorLabelItem(mFragment.fennoRiaActivity, mFragment.fennoRiaActivity?.mainUseCaseProvider, user)
            // コピー
            addMenu(R.string.menu_copy, TPIcons.copy) {
                SelectCopyContentUseCase(mFragment).selectCopyContent(dm, user)
            }

            // リスト
            addMenu(R.string.menu_scroll_to_top, TPIcons.scrollToTop) {
                mFragment.onClickToolbarScrollToTopButton()
            }
            addMenu(R.string.menu_scroll_to_bottom, TPIcons.scrollToBottom) {
                mFragment.onClickToolbarScrollToBottomButton()
            }
        }

        // The dialog is created before showing so the same instance that is on screen can be given
        // to the fragment.
        val currentDialog = alertDialogBuilder.create()
        currentDialog.show()
        mFragment.setCurrentDialog(currentDialog)
        return true
    }


}
