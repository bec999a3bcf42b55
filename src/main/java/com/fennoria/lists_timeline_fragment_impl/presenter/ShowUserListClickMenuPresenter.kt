/*
 * Builds and handles the tap menu for one user list in ListsFragment. onUserListClickLogic
 * assembles an icon dialog whose entries depend on whether the list's owner is the tab account and
 * whether the list is already subscribed, and each entry routes to one of the private methods.
 * Navigation entries start the main activity with a deck type and intent extras. Delete, subscribe
 * and unsubscribe first ask for confirmation, refuse to start while the view model reports a
 * running job, then run a use case in the fragment's coroutine scope and finish by firing the
 * unread-count event. The bulk colour-label path also confirms first but skips the running-job
 * check.
 */
package com.fennoria.lists_timeline_fragment_impl.presenter

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.fennoria.common.util.PrefUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.UserlistListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.DeckType
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.lists_timeline_fragment_impl.ListsFragment
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsDeleteUseCase
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsSubscribeUseCase
import com.fennoria.lists_timeline_fragment_impl.usecase.ListsUnsubscribeUseCase
import com.fennoria.lists_timeline_fragment_impl.usecase.SetAllListMemberColorLabelUseCase
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.presenter.ClickMenuDelegate
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import twitter4j.UserList

/**
 * The only state kept here is the logger. Every other dependency is read from f when an action
 * runs, so each action sees the fragment as it is at that moment.
 */
class ShowUserListClickMenuPresenter(val f: ListsFragment) {

    private val logger: MyLogger = f.logger

    /**
     * Nothing is deleted until the user taps Yes. The builder receives f.activity as is, which may
     * be null.
     */
    private fun doDeleteUserList(list: UserList) {
        val activity = f.activity
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.delete_list_confirm_message)
            .setPositiveButton(
                R.string.common_yes,
                DialogInterface.OnClickListener { _, _ ->
                    // タスク実行中なら何もしない
                    if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    f.coroutineTarget.launch {
                        val deleted = ListsDeleteUseCase(f, list).deleteAsync()

                        // The context is re-read after the suspending call. If the fragment
                        // detached during the request, this return skips the toasts, the row
                        // removal and the unread-count event as well.
                        val context = f.safeGetContext() ?: return@launch

                        // A null result means failure. On success the returned list's id selects
                        // the row to drop. The && short-circuits, so only rows of type LIST are
                        // ever cast to UserlistListData.
                        if (deleted == null) {
                            // 失敗
                            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                        } else {
                            // 成功
                            Toast.makeText(context, R.string.deleted_list, Toast.LENGTH_SHORT).show()
                            // 選択リストから削除
                            f.statusListOperator.removeListData {
                                (it.type == ListData.Type.LIST)
                                    && ((it as UserlistListData).list.id == deleted.id)
                            }
                            // The adapter is notified only after removeListData, so the screen
                            // shows the list without the deleted row.
                            f.notifyListDataChanged()
                        }

                        // 未読数の更新を通知する（失敗した場合も成功した場合も）
                        f.mainActivityViewModel.unreadCountUpdated.call()
                    }
                }
            )
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * requireActivity throws when the fragment is detached, unlike the f.activity null checks used
     * by the dialog methods.
     */
    private fun doOpenUserList(list: UserList) {
        // ユーザーリスト
        val activity = f.requireActivity()
        val intent = f.activityProvider.createMainActivityIntent(
            activity,
            DeckType.USERLIST,
            f.tabAccountId
        )
        intent.putExtra("LIST_ID", list.id)
        intent.putExtra("LIST_NAME", list.name)
        // This deck takes the owner's screen name under TARGET_DATA. The members and subscribers
        // decks below take it under SCREEN_NAME.
        intent.putExtra("TARGET_DATA", list.user.screenName)
        f.startActivity(intent)
    }

    /**
     * Opens a LIST_MEMBER deck for the tab account, keyed by the list id and the owner's screen
     * name.
     */
    private fun doShowListMembers(list: UserList) {
        // リストメンバー
        val activity = f.requireActivity()
        val intent = f.activityProvider.createMainActivityIntent(
            activity,
            DeckType.LIST_MEMBER,
            f.tabAccountId
        )
        intent.putExtra("SCREEN_NAME", list.user.screenName)
        intent.putExtra("LIST_ID", list.id)
        f.startActivity(intent)
    }

    /**
     * Same as doShowListMembers, but with the LIST_SUBSCRIBERS deck type.
     */
    private fun doShowListSubscribers(list: UserList) {
        // リスト購読者
        val activity = f.requireActivity()
        val intent = f.activityProvider.createMainActivityIntent(
            activity,
            DeckType.LIST_SUBSCRIBERS,
            f.tabAccountId
        )
        intent.putExtra("SCREEN_NAME", list.user.screenName)
        intent.putExtra("LIST_ID", list.id)
        f.startActivity(intent)
    }

    /**
     * Follows the delete flow, but success changes no row here. It only shows a toast and then
     * fires the unread-count event.
     */
    private fun doSubscribeUserList(list: UserList) {
        val activity = f.activity
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.subscribe_list_confirm_message)
            .setPositiveButton(
                R.string.common_yes,
                DialogInterface.OnClickListener { _, _ ->
                    // タスク実行中なら何もしない
                    if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    f.coroutineTarget.launch {
                        val subscribed = ListsSubscribeUseCase(f, list).subscribeAsync()

                        val context = f.safeGetContext() ?: return@launch

                        if (subscribed == null) {
                            // 失敗
                            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                        } else {
                            // 成功
                            Toast.makeText(context, R.string.subscribed_list, Toast.LENGTH_SHORT).show()
                        }

                        // 未読数の更新を通知する（失敗した場合も成功した場合も）
                        f.mainActivityViewModel.unreadCountUpdated.call()
                    }
                }
            )
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * The result is named deleted, but it comes from the unsubscribe call. A non-null result
     * removes the matching LIST row, just as deletion does.
     */
    private fun doUnsubscribeUserList(list: UserList) {
        val activity = f.activity
        MyAlertDialog.Builder(activity)
            .setMessage(R.string.unscribe_list_confirm_message)
            .setPositiveButton(
                R.string.common_yes,
                DialogInterface.OnClickListener { _, _ ->
                    // タスク実行中なら何もしない
                    if (f.pagerFragmentViewModel.isCurrentJobRunning) {
                        Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                        return@OnClickListener
                    }

                    f.coroutineTarget.launch {
                        val deleted = ListsUnsubscribeUseCase(f, list).unsubscribeAsync()

                        val context = f.safeGetContext() ?: return@launch

                        if (deleted == null) {
                            // 失敗
                            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                        } else {
                            // 成功
                            Toast.makeText(context, R.string.unscribed_list, Toast.LENGTH_SHORT).show()

                            // 選択リストから削除
                            f.statusListOperator.removeListData {
                                (it.type == ListData.Type.LIST)
                                    && ((it as UserlistListData).list.id == deleted.id)
                            }
                            f.notifyListDataChanged()
                        }

                        // 未読数の更新を通知する（失敗した場合も成功した場合も）
                        f.mainActivityViewModel.unreadCountUpdated.call()
                    }
                }
            )
            .setNegativeButton(R.string.common_no, null)
            .show()
    }

    /**
     * A null colorInfo means clearing every member's label; any other value sets that colour.
     * Example: memberCount 25 with null gives the cancel message with "25", while a colour also
     * inserts its display name. Nothing is shown when the fragment has no activity.
     */
    private fun showColorLabelConfirmDialog(list: UserList, colorInfo: LabelColor.ColorInfo?) {
        val activity = f.activity ?: return

        val sharedPref = PrefUtil.getSharedPreferences()
        val message = when (colorInfo) {
            null -> {
                f.getString(R.string.cancel_all_color_labels_in_list, list.memberCount.toString())
            }
            else -> {
                f.getString(
                    R.string.set_all_color_labels_in_list,
                    list.memberCount.toString(),
                    colorInfo.getColorName(activity, sharedPref)
                )
            }
        }
        MyAlertDialog.Builder(activity).apply {
            setTitle(list.fullName)
            setMessage(message)
            // No running-job check is made here, so this request can start while another job is
            // running.
            setPositiveButton(R.string.common_ok) { _, _ ->

                f.coroutineTarget.launch {

                    // リストのメンバー全員に同じ色ラベルを設定する
                    val result = SetAllListMemberColorLabelUseCase(f, colorInfo, list.id).startAsync()

                    val context = f.safeGetContext() ?: return@launch
                    // Null or -1 count as failure. Any other value is put into the done message as
                    // text, so 25 shows as "25".
                    if (result == null || result == -1) {
                        CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                    } else {
                        val resultMessage = f.getString(R.string.set_color_labels_done, "" + result)
                        Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show()

                        f.notifyListDataChanged()
                    }

                    // This is reached on both success and failure, unless the context check above
                    // returned early.
                    f.mainActivityViewModel.unreadCountUpdated.call()
                }

            }
            setNegativeButton(R.string.common_cancel, null)
        }.show()
    }

    /**
     * The first entry clears labels by passing a null colour. Each entry after it comes from
     * LabelColor.getAllColorInfo in order. Every entry only opens the confirmation dialog, so
     * nothing changes until OK is tapped there.
     */
    private fun showColorLabelSettingForAllListMember(list: UserList) {
        val activity = f.activity ?: return

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        dialogBuilder.setTitle(list.fullName)

        // キャンセル
        dialogBuilder.addMenu(
            R.string.menu_cancel_color_label_short,
            TPIcons.colorSampleIcon,
            TPColor.COLOR_TRANSPARENT
        ) {
            showColorLabelConfirmDialog(list, null)
        }

        // 色メニュー
        val sharedPref = PrefUtil.getSharedPreferences()
        LabelColor.getAllColorInfo().forEach { colorInfo ->
            dialogBuilder.addMenu(
                colorInfo.getColorName(activity, sharedPref),
                TPIcons.colorSampleIcon,
                colorInfo.color
            ) {
                showColorLabelConfirmDialog(list, colorInfo)
            }
        }

        // 表示
        dialogBuilder.create().show()
    }

    /**
     * position is only logged. The method returns without any dialog when the list has no owner
     * user or the fragment has no activity.
     */
    fun onUserListClickLogic(list: UserList, view: View?, position: Int) {

        logger.dd("[$position]")

        // ユーザー
        val user = list.user ?: return
        val activity = f.activity ?: return

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)

        // タイトル
        dialogBuilder.setTitle(list.fullName)

        // メニュー：リスト名（タイムライン表示）
        dialogBuilder.addMenu(list.name, TPIcons.listsView) { doOpenUserList(list) }

        // メニュー：リストメンバー
        dialogBuilder.addMenu(R.string.menu_show_list_member, TPIcons.users) { doShowListMembers(list) }

        // メニュー：リスト購読者
        if (list.subscriberCount >= 1) {
            dialogBuilder.addMenu(R.string.menu_show_list_subscribers, TPIcons.users) { doShowListSubscribers(list) }
        }

        // 削除や購読解除
        try {
            // If the owner id equals the tab account's id, Edit is added at once and delete
            // becomes the triple. Otherwise isFollowing chooses between unsubscribe and subscribe.
            // Any exception in this block is logged and that entry is dropped, but the rest of the
            // menu is still built. An Edit entry that was already added stays.
            val (label, icon, action) = if (user.id == f.pagerFragmentViewModel.tabAccountIdWIN.accountId.value) {

                // 自分のリストの場合

                // 編集
                dialogBuilder.addMenu(R.string.menu_list_edit, TPIcons.editList) {
                    // The edit screen gets the list id in its intent and the account id as an
                    // extra. It is launched through the fragment's launcher so that its result
                    // comes back to the fragment.
                    val intent = f.activityProvider.createListEditActivityIntent(f.requireActivity(), list.id)
                    intent.putExtra("ACCOUNT_ID", f.tabAccountId.value)
                    f.listsEditActivityLauncher.launch(intent)
                }

                // 削除
                Triple(R.string.menu_list_delete, TPIcons.delete, { doDeleteUserList(list) })
            } else {

                // 自分のリストではない場合

                if (list.isFollowing) {
                    // 購読しているリストの場合 ⇒ 解除
                    Triple(R.string.menu_list_unscribe, FavLikeSelector.getRemoveLikeIcon(), { doUnsubscribeUserList(list) })
                } else {
                    // 購読していないリストの場合 ⇒ 購読
                    Triple(R.string.menu_list_subscribe, FavLikeSelector.getAddLikeIcon(), { doSubscribeUserList(list) })
                }
            }
            // One addMenu call serves all three cases, so this entry always takes the same
            // position, after the owner-only Edit entry.
            dialogBuilder.addMenu(label, icon) { action() }
        } catch (e: Exception) {
            logger.e(e)
        }

        // メニュー：リストオーナーのメニュー
        ClickMenuDelegate(f).addUserMenu(dialogBuilder, user)

        // メニュー：リスト（Web）共有
        dialogBuilder.addMenu(R.string.menu_share_lists, TPIcons.shareWithOtherApps) {
            val fennoRiaActivity = f.fennoRiaActivity
            // The share link is the site host followed by list.uri. Without a FennoRia activity,
            // nothing happens.
            fennoRiaActivity?.openExternalBrowser("https://twitter.com" + list.uri)
        }

        // メニュー：ホームタブに追加
        dialogBuilder.addMenu(R.string.menu_add_user_list_to_home, TPIcons.addToHomeTab) {
            // Adding to the home tab uses paneInfo.accountId, while the navigation entries use
            // tabAccountId.
            val fennoRiaActivity = f.fennoRiaActivity ?: return@addMenu
            fennoRiaActivity.mainUseCaseProvider.addHomeTabUseCase
                .target(fennoRiaActivity)
                .addUserListToHome(list, f.paneInfo.accountId)
        }

        // メニュー：リストメンバー全員に指定の色ラベル設定
        dialogBuilder.addMenu(R.string.menu_set_all_color_label, TPIcons.setColorLabel) {
            showColorLabelSettingForAllListMember(list)
        }

        val dialog = dialogBuilder.create()
        dialog.show()
        // The dialog is handed to the fragment only after show().
        f.setCurrentDialog(dialog)
    }
}
