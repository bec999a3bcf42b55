/*
 * Builds and shows the tap menu for one direct message. The other party is the recipient when the
 * tab's account sent the message, and the sender otherwise. That user is loaded from
 * rawDataRepository. When the user is missing, the title, reply, share and color-label entries are
 * left out. The user, URL/media, hashtag, delete and copy entries are added either way.
 */
package com.fennoria.message_timeline_fragment_impl.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.message_timeline_fragment_impl.usecase.MessageDeleteUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ShareMessageUseCase
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.presenter.ClickMenuDelegate
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.timeline_fragment_impl.util.addColorLabelItem
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage

class ShowDirectMessageClickMenuPresenter(private val mFragment: TimelineFragment) {
    fun show(dm: DirectMessage) {
        // Example: tab account 10, senderId 10, recipientId 20 gives isOwn true, so user 20 is
        // loaded and the title reads "message for @name".
        val isOwn = mFragment.tabAccountId.value == dm.senderId
        val userId = if (isOwn) dm.recipientId else dm.senderId
        val user = mFragment.rawDataRepository.loadUser(userId)

        if (user == null) {
            MyLog.ww("user is null")
        }
        // The user lookup has already happened, but with no activity no dialog is built.
        val activity = mFragment.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        if (user != null) {
            val title = if (isOwn) {
                mFragment.getString(R.string.message_for, "@" + user.screenName)
            } else {
                mFragment.getString(R.string.message_from, "@" + user.screenName)
            }
            builder.setTitle(title)
            // Reply is offered only for received messages, never for the account's own.
            if (!isOwn) {
                builder.addMenu(R.string.menu_reply, TPIcons.dm) {
                    ReplyMessageUseCase(mFragment).replyMessage(dm, user)
                }
            }
        }

        // ユーザー、URL/メディア、ハッシュタグの各項目
        val delegate = ClickMenuDelegate(mFragment)
        // The user may be null here; the delegate gets the DM as the status.
        delegate.addUserItems(builder, user = user, status = dm, mainUseCaseProvider = null)
        delegate.addURLMediaItems(builder, dm = dm)
        delegate.addHashtagItems(builder, dm = dm)

        // メッセージを削除
        builder.addMenu(R.string.menu_delete_message, TPIcons.delete) {
            MessageDeleteUseCase(mFragment, dm).showDeleteConfirmDialog()
        }

        // メッセージを他のアプリで共有
        if (user != null) {
            builder.addMenu(R.string.menu_share_message, TPIcons.shareWithOtherApps) {
                ShareMessageUseCase(fragment = mFragment).shareMessage(dm, user)
            }
        }

        // カラーリングラベル
        if (user != null) {
            builder.addColorLabelItem(
                mFragment.fennoRiaActivity,
                mainUseCaseProvider = mFragment.fennoRiaActivity?.mainUseCaseProvider, user
            )
        }

        // テキスト選択 & コピー
        builder.addMenu(R.string.menu_copy, TPIcons.copy) {
            SelectCopyContentUseCase(mFragment)
                .selectCopyContent(dm, user)
        }

        val dialog = builder.create()
        dialog.show()
        // The shown dialog is kept on the fragment as its current dialog.
        mFragment.currentDialog = dialog
    }
}
