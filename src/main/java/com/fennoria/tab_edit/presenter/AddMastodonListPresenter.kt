/*
 * Shows a dialog of one account's Mastodon lists and adds the picked list to the activity's deck
 * as a list pane. showListSelectMenuForAccount takes the lists from a per-account map, or loads
 * them in a coroutine launched on the activity. It then passes them to showListSelectAndAddMenu,
 * which builds the dialog. Each dialog item appends a pane when chosen.
 */
package com.fennoria.tab_edit.presenter

import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.tab_edit.R
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadMstListsUseCase
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import mastodon4j.api.entity.MstList
import java.util.HashMap

class AddMastodonListPresenter(private val activity: TabEditActivity) {
    private val logger: MyLogger = activity.logger
    /**
     * Holds the last loaded lists for each account. Nothing in this class removes entries, so the
     * lists stay until the presenter is gone.
     */
    private val mLastLoadedListMap = HashMap<AccountIdWIN, List<MstList>>()

    private fun showListSelectAndAddMenu(
        list: List<MstList>,
        win: AccountIdWIN,
    ) {
        activity.createIconAlertDialogBuilderFromIconProvider().also { builder ->
            builder.setTitle(R.string.add_list_tab)

            // Sorts by negated id, so larger ids come first. For example, ids 3, 8 and 5 are shown
            // as 8, 5, 3.
            for (list in list.sortedBy { -it.id }) {
                builder.addMenu(list.title, TPIcons.publicList) {
                    PaneInfoImpl(PaneType.MST_LIST).apply {
                        param.listId = list.id
                        param.listName = list.title
                        // The pane's account is set only for accounts other than the main one. A
                        // main-account pane keeps its default.
                        if (win != activity.mainAccountIdWIN) {
                            accountIdWIN = win.orMainAccountIdWIN()
                        }
                    }.let { activity.mDeck.value?.add(it) }
                    activity.dumpDeck("list added")
                    // The add above changes the deck in place. This line writes the same deck back
                    // through mDeck's setter.
                    activity.mDeck.value = activity.mDeck.value
                }
            }
            builder.create().show()
        }
    }

    fun showListSelectMenuForAccount(accountIdWIN: AccountIdWIN) {
        val list = mLastLoadedListMap[accountIdWIN]
        if (list != null) {
            showListSelectAndAddMenu(list, accountIdWIN)
        } else {
            activity.launch(activity.coroutineContext) {
                val list = LoadMstListsUseCase().getAsync(activity, accountIdWIN, logger)
                // An empty result shows no dialog and is not cached, so the next call loads the
                // lists again.
                if (list.isEmpty()) return@launch

                mLastLoadedListMap[accountIdWIN] = list

                showListSelectAndAddMenu(list, accountIdWIN)
            }
        }
    }
}
