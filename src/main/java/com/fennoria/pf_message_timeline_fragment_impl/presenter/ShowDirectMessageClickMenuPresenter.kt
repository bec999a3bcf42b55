/*
 * Builds and shows the dialog menu for a tapped direct message. It finds the other party in the
 * conversation and loads that user from the local repository. When the user is found, the dialog
 * gets a title plus reply, share and colour-label items. User, URL/media, hashtag, delete and copy
 * items are added whether or not the user is found, with the possibly null user passed on. The
 * shown dialog is stored in the fragment's currentDialog.
 */
package com.fennoria.pf_message_timeline_fragment_impl.presenter

import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_message_timeline_fragment_impl.usecase.MessageDeleteUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ReplyMessageUseCase
import com.fennoria.message_timeline_fragment_impl.usecase.ShareMessageUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.timeline.presenter.ClickMenuDelegate
import com.fennoria.pf_timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase
import com.fennoria.pf_timeline_fragment_impl.util.addColorLabelItem
import jp.quasatro.util.MyLog
import twitter4j.DirectMessage

class ShowDirectMessageClickMenuPresenter(private val mFragment: TimelineFragment) {

    /**
     * Direct Messageをタッチした場合の処理（ダイアログでの選択メニューを表示する）
     */
    fun show(dm: DirectMessage) {
        // If the tab account 10 sent a message to 20, isSelf is true, so userId is 20 and the
        // title uses message_for; a message received from 20 uses message_from.
        val isSelf = mFragment.tabAccountId.value == dm.senderId

        val userId = if(isSelf) dm.recipientId else dm.senderId
        val user = mFragment.rawDataRepository.loadUser(userId)
        // A missing user is only logged, and the menu is still shown with fewer items.
        if (user == null) {
            MyLog.ww("user is null")
        }

        //--- 選択ダイアログの処理 ---///
        val activity = mFragment.activity ?: return
        val dialog = createIconAlertDialogBuilderFromIconProvider(activity).apply {
            if (user != null) {
                // タイトル：●●さんからのメッセージ
                val title = if (isSelf) {
                    mFragment.getString(R.string.message_for, "@" + user.screenName)
                } else {
                    mFragment.getString(R.string.message_from, "@" + user.screenName)
                }
                setTitle(title)

                // Reply is offered only for messages the tab account received.
                if (!isSelf) {
                    // 返信
                    addMenu(R.string.menu_reply, TPIcons.dm) {
                        ReplyMessageUseCase(mFragment).replyMessage(dm, user)
                    }
                }
            }

            // The delegate's items follow the title and reply items in the order of these calls.
            val clickMenuDelegate = ClickMenuDelegate(mFragment)

            clickMenuDelegate.addUserItems(this, user, dm, null)

            clickMenuDelegate.addURLMediaItems(this, dm)

            clickMenuDelegate.addHashtagItems(this, dm)

            // メッセージを削除
            addMenu(R.string.menu_delete_message, TPIcons.delete) {
                // 確認ダイアログを表示
                MessageDeleteUseCase(mFragment, dm).showDeleteConfirmDialog()
            }

            // シェア
            if (user != null) {
                addMenu(R.string.menu_share_message, TPIcons.shareWithOtherApps) {
                    ShareMessageUseCase(mFragment).shareMessage(dm, user)
                }
            }

            // 色ラベル
            if (user != null) {
                // fennoRiaActivity may be null, and it is passed on as it is.
                addColorLabelItem(mFragment.fennoRiaActivity, mFragment.fennoRiaActivity?.mainUseCaseProvider, user)
            }

            // テキスト選択・コピー
            addMenu(R.string.menu_copy, TPIcons.copy) {
                SelectCopyContentUseCase(mFragment).selectCopyContent(dm, user)
            }

        }.create()

        dialog.show()
        // The dialog is kept on the fragment after it is shown.
        mFragment.currentDialog = dialog
    }
}
