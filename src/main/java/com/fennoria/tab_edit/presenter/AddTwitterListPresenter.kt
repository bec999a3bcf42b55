/*
 * Shows a dialog of one account's Twitter lists and adds the picked list to the activity's deck as
 * a list pane. showListSelectMenuForAccount takes the lists from a per-account map, or loads them
 * in a coroutine launched on the activity. It then hands them to showListSelectAndAddMenu. That
 * method sorts the lists, builds a labelled item for each and appends a pane when one is picked.
 */
package com.fennoria.tab_edit.presenter

import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountId
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.tab_edit.R
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadUserListsUseCase
import kotlinx.coroutines.launch
import twitter4j.UserList
import java.util.HashMap

class AddTwitterListPresenter(private val activity: TabEditActivity) {
    /**
     * Holds each account's last loaded lists. Entries are only added, never removed here, so later
     * calls reuse them without reloading.
     */
    private val mLastLoadedListMap = HashMap<AccountId, List<UserList>>()

    private fun showListSelectAndAddMenu(
            list: List<UserList>,
            id: AccountId
    ) {
        activity.createIconAlertDialogBuilderFromIconProvider().also { builder ->
            builder.setTitle(R.string.add_list_tab)

            // The first key is 0 for lists owned by the account and 1 for other lists. The second
            // key is the negated id. For example, own lists 5 and 7 and another user's list 9 come
            // out as 7, 5, 9.
            val list = list.sortedWith(compareBy({
                if (it.user.id == id.value) {
                    0
                } else {
                    1
                }
            }, { -it.id })) // 自分以外のリストは最後

            for (list in list) {
                // The lock prefix for non-public lists, empty for public ones.
                val lockMark =
                        if (list.isPublic) "" else "\uD83D\uDD12"   // ロックマーク
                // The owner's screen name is shown only for lists the account does not own.
                val screenName = if (list.user.id == id.value) {
                    ""
                } else {
                    " [@" + list.user.screenName + "]"
                }
                // For example, a non-public list "News" with 12 members owned by user x reads
                // lockMark + "News (12) [@x]".
                val title = lockMark + list.name + " (" + list.memberCount + ")" + screenName
                // Non-public lists get the hidden-list icon. Public lists get the public-list
                // icon.
                builder.addMenu(title, if (list.isPublic) TPIcons.publicList else TPIcons.hiddenList) {
                    PaneInfoImpl(PaneType.TW_LIST).apply {
                        param.listId = list.id
                        param.listName = list.name
                        // The account is stored on the pane only when it is not the main account.
                        // Otherwise the pane keeps its default.
                        if (id != activity.mainAccountId) {
                            accountId = id
                        }
                    }.let { activity.mDeck.value?.add(it) }
                    activity.dumpDeck("list added")
                    activity.mDeck.value = activity.mDeck.value
                }
            }
            builder.create().show()
        }
    }

    fun showListSelectMenuForAccount(accountId: AccountId) {
        val list = mLastLoadedListMap[accountId]
        if (list != null) {
            showListSelectAndAddMenu(list, accountId)
        } else {
            activity.launch(activity.coroutineContext) {
                val list = LoadUserListsUseCase().getAsync(activity, accountId)
                // An empty result opens no dialog and leaves the cache unset, so the next call
                // loads the lists again.
                if (list.isEmpty()) return@launch

                mLastLoadedListMap[accountId] = list

                showListSelectAndAddMenu(list, accountId)
            }
        }
    }
}
