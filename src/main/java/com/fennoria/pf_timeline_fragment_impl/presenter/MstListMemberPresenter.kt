/*
 * Adds and removes a Mastodon account from the user's lists, starting from a pager fragment.
 * addListMember first checks that the account is followed, then fills two caches in the activity
 * view model's list info if they are empty: all lists, and the list ids that already contain the
 * account. It then shows a menu that marks each list the account belongs to; tapping a list either
 * adds the account or asks to confirm its removal. An account that is not followed gets a dialog
 * offering to follow it and then rerun the whole flow. Add and remove both update the cached
 * memberships and the cached list on success, then fire unreadCountUpdated.
 */
package com.fennoria.pf_timeline_fragment_impl.presenter

import android.content.Context
import android.widget.Toast
import com.fennoria.core.ListInfoForMastodon
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.toScreenNameWIN
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.usecase.MstAddListMemberUseCase
import com.fennoria.pf_timeline_fragment_impl.timeline.usecase.MstListLoadUseCaseForAddToList
import com.fennoria.pf_timeline_fragment_impl.timeline.usecase.MstListsContainingThisUserLoadUseCase
import com.fennoria.pf_timeline_fragment_impl.timeline.usecase.MstRemoveListMemberUseCase
import com.fennoria.pf_timeline_fragment_impl.usecase.MstRelationshipLoader
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.pf_timeline_fragment_impl.util.FragmentUtil
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.delay
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MstList

/**
 * Keeps no cache of its own: every cached value is read through the fragment's activity view
 * model.
 */
class MstListMemberPresenter(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    /**
     * The getter fetches the object on each access, so the caches written here are the ones held
     * by the activity-level view model.
     */
    private val mListInfo: ListInfoForMastodon
        get() = f.mainActivityViewModel.mastodonListInfo

    fun addListMember(account: Account?) {
        logger.dd("")
        if (account == null) return
        f.coroutineTarget.launch {
            // The dialog is created before the context check, and the finally block closes it on
            // every exit from the try, including each early return.
            val progressDialog = ProgressDialogSupport()
            val context = f.safeGetContext() ?: return@launch
            try {
                logger.dd("フォロー済みか確認する")
                progressDialog.showOrSetMessage(context, "Loading user...")

                val loader = MstRelationshipLoader(f)
                // A null relationship ends the flow silently, with no menu and no message.
                val relationship = loader.loadRelationshipAsync(account.id) ?: return@launch
                if (relationship.isFollowing()) {
                    // The full set of lists is loaded only when nothing is cached; later calls
                    // reuse the cached set.
                    if (mListInfo.lastLoadedList == null) {
                        logger.dd("リスト一覧を取得する")
                        progressDialog.showOrSetMessage(context, "Loading lists...")
                        val useCase = MstListLoadUseCaseForAddToList(f)
                        val pageable = useCase.loadAsync() ?: return@launch
                        val part = pageable.part
                        // The loaded page is copied into a fresh ArrayList sized to it before it
                        // is stored as the cached set.
                        mListInfo.lastLoadedList = ArrayList(part.size)
                        mListInfo.lastLoadedList!!.addAll(part)
                    }
                } else {
                    // The progress dialog is closed before the follow prompt opens, so it does not
                    // cover the prompt; the finally block calls close again.
                    progressDialog.close()
                    cannotAddListMemberBecauseNotFollowingDialog(context, account)
                    return@launch
                }
                logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                // Expired memberships are cleared first, so the null check below triggers a reload
                // instead of using stale ids.
                mListInfo.clearLastMembershipsLoadedTimeIfExpired()
                if (mListInfo.lastLoadedMembershipsOf[account.id] == null) {
                    logger.dd("該当ユーザーが含まれているリスト一覧を取得する")
                    progressDialog.showOrSetMessage(context, "Loading ownerships...")
                    val useCase = MstListsContainingThisUserLoadUseCase(f, account)
                    val ls = useCase.loadAsync() ?: return@launch
                    mListInfo.setLastLoadedMembershipsOf(account.id, ls)
                }
            } finally {
                progressDialog.close()
            }
            logger.dd("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する")
            // Reached only when no load above returned early, so both caches have been filled at
            // this point.
            showListSelectAndAddListMemberMenu(
                account,
                mListInfo.lastLoadedList,
                mListInfo.lastLoadedMembershipsOf[account.id]
            )
        }
    }

    private fun showListSelectAndAddListMemberMenu(account: Account, lists: List<MstList>?, ownerListIds: LongArray?) {
        val activity = f.activity ?: return
        logger.dd("lists[" + lists!!.size + "], user[" + account.acct + "][" + account.id + "], owned ids[" + ownerListIds?.size + "]")
        // Without the membership ids the menu cannot mark lists, so nothing is shown.
        if (ownerListIds == null) return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        // A header row whose tap action does nothing.
        builder.addMenu(R.string.select_list_to_add_the_member, TPIcons.property.icon) { }
        for (list in lists) {
            val listTitle = list.title
            val iconColor = TPColor.ICON_DEFAULT_COLOR
            // Example: with ownerListIds [3, 7], list 7 gets the check icon and list 5 gets the
            // plain list icon.
            val icon = if (isAlreadyOwnedUser(ownerListIds, list.id)) {
                TPIcons.checkIcon
            } else {
                TPIcons.listIcon
            }
            builder.addMenu(listTitle, icon, iconColor) {
                // The tap uses the same ownerListIds captured when the menu was built, so the
                // action always matches the icon shown: checked lists ask to remove, unchecked
                // lists add.
                if (isAlreadyOwnedUser(ownerListIds, list.id)) {
                    showRemoveListMemberConfirmDialog(list, account)
                } else {
                    f.coroutineTarget.launch {
                        addListMemberAsync(list.id, account.id)
                    }
                }
            }
        }
        // Opens the list editor through the fragment's launcher and records this account's id in
        // the shared list info.
        builder.setPositiveButton(R.string.menu_create_list) {
            val intent = f.activityProvider.createMstListEditActivityIntent(activity, -1, f.tabAccountIdWIN)
            f.createMastodonListForAddUserLauncher.launch(intent)
            mListInfo.userIdForAddList = account.id
        }
        builder.setNegativeButton(R.string.common_cancel)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            f
        )
    }

    /**
     * Linear scan of the ids; an empty array always gives false.
     */
    private fun isAlreadyOwnedUser(ownerListIds: LongArray, listId: Long): Boolean {
        for (oi in ownerListIds) {
            if (oi == listId) {
                return true
            }
        }
        return false
    }

    private fun showRemoveListMemberConfirmDialog(list: MstList, account: Account) {
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        builder.setMessage(f.getString(R.string.remove_from_list_confirm, account.acct, list.title))
        builder.setPositiveButton(R.string.common_yes) {
            f.coroutineTarget.launch {
                removeListMemberAsync(list.id, account.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            f
        )
    }

    /**
     * A null result from the use case ends here, with no toast and no change to the caches.
     */
    suspend fun addListMemberAsync(listId: Long, userId: Long) {
        logger.dd("listId[$listId], userId[$userId]")

        val useCase = MstAddListMemberUseCase(f, listId, userId)
        val list = useCase.startAsync() ?: return
        logger.dd("[" + list.title + "]")

        // If the fragment has no context, the function returns before the caches are updated, so
        // they keep their old membership state.
        val context = f.safeGetContext() ?: return
        Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show()
        val mainActivityViewModel = f.mainActivityViewModel
        // The membership cache is updated first, then the cached copy of the list is replaced with
        // the one the server returned.
        mListInfo.addLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)
        mainActivityViewModel.unreadCountUpdated.call()
    }

    private fun cannotAddListMemberBecauseNotFollowingDialog(context: Context, account: Account) {
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        builder.setMessage(R.string.cannot_add_list_member_because_not_following_follow_confirm)
        // Following starts the add flow again from the beginning, so the relationship is checked a
        // second time.
        builder.setPositiveButton(R.string.follow) {
            followThenAddListMember(account)
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            f
        )
    }

    private fun followThenAddListMember(account: Account) {
        f.coroutineTarget.launch {
            // A null result from the helper stops the flow, and addListMember is not called again.
            FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, "Following...") { client ->
                val mastodonRequestDelegate = f.pagerFragmentViewModel.lastMastodonRequestDelegate
                mastodonRequestDelegate.withProfile("/m/follow", "follow") {
                    client.accounts.postFollow(account.id).execute()
                }
                logger.dd("フォローの完了を遅延する")
                // Waits one second after the follow request before the relationship is reloaded.
                delay(1000)
            } ?: return@launch
            addListMember(account)
        }
    }

    /**
     * Removes the account from the list shown in this pane, taken from paneInfo.param.listId, not
     * from a list the user picks.
     */
    fun confirmRemoveListMember(account: Account?) {
        if (account == null) return
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + account.acct)
        builder.setMessage(R.string.destroy_from_list_confirm_message)
        builder.setPositiveButton(R.string.common_ok) {
            // While a job is running the removal is refused with a toast and no request is sent.
            if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
                Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            val listId = f.paneInfo.param.listId
            f.coroutineTarget.launch {
                removeListMemberAsync(listId, account.id)
            }
        }
        builder.setNegativeButton(R.string.common_cancel, null)
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            account.toScreenNameWIN(f.tabAccountIdWIN.instanceName),
            f
        )
    }

    /**
     * On success listMemberRemoved is fired with the user id before the caches change, then the
     * membership is dropped and the cached list is replaced.
     */
    private suspend fun removeListMemberAsync(listId: Long, userId: Long) {
        logger.dd("listId[$listId], userId[$userId]")
        val useCase = MstRemoveListMemberUseCase(f, listId, userId)
        val list = useCase.startAsync() ?: return
        logger.dd("removed, list[$list]")
        val context = f.safeGetContext() ?: return
        Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show()
        val mainActivityViewModel = f.mainActivityViewModel
        mainActivityViewModel.listMemberRemoved.call(userId)
        mListInfo.removeLastLoadedMembershipsOf(userId, listId)
        mListInfo.replaceLastLoadedList(list)
        mainActivityViewModel.unreadCountUpdated.call()
    }
}
