/*
 * Runs the dialogs that put a user into, or take them out of, the account's lists, and keeps the
 * cached list data in mainActivityViewModel.listInfo up to date. addListMember is the entry point:
 * it loads the lists and then the user's memberships only when they are not cached, and caches
 * both before showing a menu. Tapping an unchecked row in the menu calls addListMemberAsync, and
 * tapping a checked row calls removeListMemberAsync after a confirmation dialog.
 * confirmRemoveListMember takes the user out of the list shown in the current pane. After each
 * successful change, the membership cache and the list entry are updated in the same coroutine.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.widget.Toast
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.safeGetContext
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.usecase.AddListMemberUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ListLoadUseCaseForAddToList
import com.fennoria.timeline_fragment_impl.timeline.usecase.RemoveListMemberUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.UserListOwnershipsLoadUseCase
import jp.quasatro.util.MyLogger
import twitter4j.User
import twitter4j.UserList

/**
 * Holds no state of its own; every cache, launcher, coroutine scope and dialog builder is reached
 * through the fragment f.
 */
class ListMemberPresenter(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger

    /**
     * Linear scan over the list ids the user belongs to; for example, [10, 42] with listId 42
     * gives true, so that row gets the check icon.
     */
    private fun isAlreadyOwnedUser(ownedListIds: LongArray, listId: Long): Boolean {
        return ownedListIds.any { it == listId }
    }

    /**
     * Fetches the lists that contain the user, caches them under user.id, and then reopens the
     * menu from the cache instead of passing the result along.
     */
    private suspend fun loadUserListOwnerships(user: User) {
        val useCase = UserListOwnershipsLoadUseCase(f, user)
        val asyncResult = useCase.loadAsync()
        val statusList = asyncResult
        // The context check comes before the null check, so if the fragment has lost its context
        // the result is dropped uncached and no toast is shown.
        val context = f.safeGetContext() ?: return
        if (statusList == null) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
            return
        }

        // 保持
        f.mainActivityViewModel.listInfo.setLastLoadedMembershipsOf(user.id, statusList)

        // ↑で最新化しているのでそれを使って表示する
        showListSelectAndAddListMemberMenu(user)
    }

    /**
     * リストからユーザーを削除する
     * @param listId リストID
     * @param removeUserId 削除するユーザーのID
     */
    private suspend fun removeListMemberAsync(listId: Long, removeUserId: Long) {
        logger.dd("listId[$listId]" + ", userId[" + removeUserId + "]")

        val useCase = RemoveListMemberUseCase(f, listId, removeUserId)
        // The use case returns the updated UserList on success and null on failure; memberCount is
        // logged only for diagnosis.
        val list = useCase.startAsync()
        logger.dd("[${list?.memberCount}]")

        val context = f.safeGetContext() ?: return
        // On success, the removal is broadcast, the list id is dropped from the user's membership
        // cache, and the cached list entry is replaced so its member count matches the server's.
        if (list == null) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
        } else {
            // 削除完了
            Toast.makeText(
                context, R.string.list_member_destroyed, Toast.LENGTH_SHORT
            ).show()

            // 削除を通知
            f.mainActivityViewModel.listMemberRemoved.call(removeUserId)

            // 当該ユーザーのリスト所属キャッシュから消す
            f.mainActivityViewModel.listInfo.removeLastLoadedMembershipsOf(removeUserId, listId)

            // 削除したので最新のリスト一覧の更新
            f.mainActivityViewModel.listInfo.replaceLastLoadedList(list)
        }
        // Runs after both success and failure, but is skipped when the early return above has
        // already happened.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun showListSelectAndAddListMemberMenu(
            lists: List<UserList>?,
            user: User,
            ownedListIds: LongArray?) {
        val activity = f.activity ?: return
        logger.dd("lists[${lists!!.size}]" +
                ", user[" + user.screenName + "][" + user.id + "]" +
                ", owned ids[${ownedListIds?.size}]")

        // Without the user's membership ids no checkmarks can be drawn, so the menu is not shown
        // at all.
        if (ownedListIds == null) {
            // 当該ユーザーの所属しているリスト一覧が取得できてない場合
            return
        }

        // The dialog has a heading row that does nothing, one row per cached list, a create-list
        // button and a cancel button.
        val dialog = activity.createIconAlertDialogBuilderFromIconProvider().also {
            it.setTitle("@" + user.screenName)

            // 見出し(選択しても何もしない)
            it.addMenu(R.string.select_list_to_add_the_member, TPIcons.property.icon) {
            }

            for (list in lists) {
                // A non-public list gets the red colour and a lock prefix; a private list "Work"
                // with 5 members reads "🔒Work (5)".
                val color = if (list.isPublic) TPColor.ICON_DEFAULT_COLOR else TPColor.COLOR_RED1
                val icon = if (isAlreadyOwnedUser(ownedListIds, list.id)) TPIcons.checkIcon else TPIcons.listIcon
                it.addMenu(
                    "${if (list.isPublic) "" else "🔒"}${list.name} (${list.memberCount})",
                    icon,
                    color
                ) {
                    // The check runs against the same array that chose the icon, so the tap
                    // follows what the dialog showed, not any later cache change.
                    if (isAlreadyOwnedUser(ownedListIds, list.id)) {
                        showRemoveListMemberConfirmDialog(list, user)
                    } else {
                        // リストに追加
                        f.coroutineTarget.launch {
                            addListMemberAsync(list.id, user.id)
                        }
                    }
                }
            }

            it.setPositiveButton(R.string.menu_create_list) {
                // The intent carries the tab's account id; the user id is saved in listInfo so the
                // launcher's result can be matched to this user.
                val intent = f.activityProvider.createListEditActivityIntent(activity, -1)
                intent.putExtra("ACCOUNT_ID", f.tabAccountId.value)

                f.listCreateForAddUserLauncher.launch(intent)

                // リスト作成後に追加するためのユーザーIDを保存
                f.mainActivityViewModel.listInfo.userIdForAddList = user.id
            }

            it.setNegativeButton(R.string.common_cancel)
        }.create()
        dialog.show()
    }

    /**
     * Reads both caches at call time; loadUserListOwnerships calls this right after storing the
     * memberships.
     */
    private fun showListSelectAndAddListMemberMenu(user: User) {
        showListSelectAndAddListMemberMenu(
            f.mainActivityViewModel.listInfo.lastLoadedList,
            user,
            f.mainActivityViewModel.listInfo.lastLoadedMembershipsOf[user.id])
    }

    /** メンバーのリストからの削除 */
    private fun showRemoveListMemberConfirmDialog(list: UserList, user: User) {
        val activity = f.activity ?: return

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        // The confirmation text names both the user and the list; choosing yes starts the removal
        // in the fragment's coroutine scope.
        val message: String = f.getString(
                R.string.remove_from_list_confirm, user.screenName, list.name)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.common_yes) {
            f.coroutineTarget.launch {
                removeListMemberAsync(list.id, user.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)

        builder.show()
    }

    /**
     * A null user does nothing; otherwise one of three paths runs: the cached menu, a memberships
     * fetch, or a lists fetch followed by a memberships fetch.
     */
    fun addListMember(user: User?) {
        logger.dd("")
        if (user == null) {
            return
        }

        val lastLoadedList = f.mainActivityViewModel.listInfo.lastLoadedList
        if (lastLoadedList != null) {
            // すでにリスト一覧を取得している場合

            f.mainActivityViewModel.listInfo.clearLastMembershipsLoadedTimeIfExpired()

            var ownedList = f.mainActivityViewModel.listInfo.lastLoadedMembershipsOf[user.id]

            // With both caches present, the menu opens at once with no network call.
            if (ownedList != null) {
                // 最新のリスト一覧およびメンバーリストがキャッシュされている→すぐに表示する
                logger.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")
                showListSelectAndAddListMemberMenu(
                    f.mainActivityViewModel.listInfo.lastLoadedList,
                    user,
                    ownedList)
                return
            }

            // 該当ユーザーのリスト一覧を取得して表示する
            logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
            // The lists are cached but this user's memberships are not, so only the memberships
            // are fetched.
            f.coroutineTarget.launch {
                loadUserListOwnerships(user)
            }
        } else {
            // リスト一覧をまだ取得していない場合 → いったんリスト一覧取得を実行

            // リスト一覧を取得する
            logger.dd("リスト一覧を取得する")

            // 非同期でnullならエラーToastを表示する
            f.coroutineTarget.launch {
                val useCase = ListLoadUseCaseForAddToList(f)
                val asyncResult = useCase.loadAsync()

                val statusList = asyncResult
                val context = f.safeGetContext()
                if (context != null) {
                    // Fragment生きているのでToastを表示
                    if (statusList == null) {
                        CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
                    } else {
                        // 降順にソート
                        statusList.sortWith(Comparator { lhs, rhs -> rhs.compareTo(lhs) })

                        // 上で作った最新リスト一覧を保持
                        f.mainActivityViewModel.listInfo.lastLoadedList = ArrayList<UserList>(statusList.size)
                        f.mainActivityViewModel.listInfo.lastLoadedList!!.addAll(statusList)

                        // 属しているリスト一覧を取得します
                        logger.dd("該当ユーザーが含まれているリスト一覧を取得する")

                        // The lists stay cached even when the fragment has died; only the
                        // follow-up memberships fetch and the menu are skipped.
                        if (f.pagerFragmentViewModel.isFragmentAlive()) {
                            loadUserListOwnerships(user)
                        } else {
                            logger.ww("fragment dead")
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like the removal path, but sends no member-removed event; on success it adds listId to
     * the user's membership cache and refreshes the list entry.
     */
    suspend fun addListMemberAsync(listId: Long, addUserId: Long) {
        logger.dd("listId[$listId]" + ", userId[" + addUserId + "]")

        val useCase = AddListMemberUseCase(f, listId, addUserId)
        val list = useCase.startAsync()
        logger.dd("[${list?.memberCount}]")

        val context = f.safeGetContext() ?: return
        if (list == null) {
            CoroutineUtil.showCommonTwitterErrorMessageToast(context, null)
        } else {
            Toast.makeText(
                context, R.string.list_member_added, Toast.LENGTH_SHORT
            ).show()

            // 当該ユーザーのリスト一覧キャッシュに追加
            f.mainActivityViewModel.listInfo.addLastLoadedMembershipsOf(addUserId, listId)

            // リスト一覧の更新
            f.mainActivityViewModel.listInfo.replaceLastLoadedList(list)
        }
        // As with removal, this runs on failure too, but not once the fragment has lost its
        // context.
        f.mainActivityViewModel.unreadCountUpdated.call()
    }

    /** メンバーのリストからの削除 */
    fun confirmRemoveListMember(user: User?) {
        if (user == null) {
            return
        }
        val activity = f.activity ?: return
        activity.createIconAlertDialogBuilderFromIconProvider().also { builder ->
            builder.setTitle("@" + user.screenName)
            builder.setMessage(R.string.destroy_from_list_confirm_message)
            builder.setPositiveButton(R.string.common_ok) {
                // While another pane job runs, the tap only shows a toast and starts no removal.
                if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                    Toast.makeText(
                        f.activity, R.string.already_task_running, Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }

                // The list id is read when OK is tapped, from the pane's parameters.
                val listId = f.paneInfo.param.listId
                f.coroutineTarget.launch {
                    removeListMemberAsync(listId, user.id)
                }
            }

            builder.setNegativeButton(R.string.common_cancel, null)
        }.show()
    }
}
