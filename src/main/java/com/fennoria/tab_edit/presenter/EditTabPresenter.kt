/*
 * Builds the per-tab action menu for the tab edit screen and applies the chosen action to the
 * activity's deck. showItemMenu reads the pane at a position from activity.mDeck and adds only the
 * entries that apply to that pane. Each entry either edits the deck list in place or edits the
 * PaneInfo through a dialog from mainUseCaseProvider. Every action ends by assigning the deck back
 * to activity.mDeck, which is how the change is published. The menu is suppressed while
 * activity.mEnableShowcaseView is set by the showcase guide.
 */
package com.fennoria.tab_edit.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.FuncColor
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.tab_edit.R
import com.fennoria.tab_edit.TabEditActivity
import jp.quasatro.util.MyLog

class EditTabPresenter(private val activity: TabEditActivity) {

    /**
     * Nothing changes here directly; the deck is reassigned to itself inside the dialog callback,
     * so the edit made to info is published.
     */
    private fun changeTabColor(info: PaneInfo) {
        activity.mainUseCaseProvider.showChangeTabColorDialog(activity, info) {
            activity.mDeck.value = activity.mDeck.value
        }
    }

    /**
     * The item is removed first and then inserted at 0 or at the end, with the end index read
     * after removal. For example, with five tabs and position 2, four remain after removal and the
     * item is added at index 4, the last slot. Returns without change if the deck is null.
     */
    private fun moveToTopOrBottom(position: Int, moveToTop: Boolean) {
        val list = activity.mDeck.value ?: return

        val item = list.value[position]
        list.value.removeAt(position)

        val targetPosition = if (moveToTop) 0 else list.getSize()
        list.value.add(targetPosition, item)

        activity.mDeck.value = list
    }

    private fun setStartupPane(info: PaneInfo) {
        // 起動ペイン再設定
        for (paneInfo in activity.mDeck.value?.value!!) {
            paneInfo.setStartupPane(false)
        }
        info.setStartupPane(true)
        activity.mDeck.value = activity.mDeck.value
    }

    private fun showAccountSelectMenuForChangeTabAccountOfTwitter(info: PaneInfo) {
        // アカウントを選択する
        val accountList = activity.accountRepository.getAccounts()
        val myScreenNameOfTwitter = activity.accountProvider.getMyScreenNameOfTwitter(info.getAccountId())
        MyLog.dd(myScreenNameOfTwitter.toString())
        // The callback uses only the third component of the chosen entry as the account id.
        // Picking the main account removes the tab's own id rather than storing the main id, and
        // either way the deck is republished.
        activity.mainUseCaseProvider.showAccountSelectDialog(
            activity,
            activity.lifecycleScope,
            myScreenNameOfTwitter?.withTwitterInstance,
            ServiceType.Twitter,
            accountList,
        ) { (_, _, accountId) ->
            if (accountId == activity.mainAccountId) {
                info.removeAccountId()
            } else {
                info.setAccountId(accountId)
            }
            activity.mDeck.value = activity.mDeck.value
        }
    }

    /**
     * Does nothing while the showcase guide is active or the deck is null. position must be a
     * valid index into the deck, and the menu lambdas capture it, so each action uses the index as
     * it was when the menu opened.
     */
    fun showItemMenu(position: Int) {
        if (activity.mEnableShowcaseView) {
            MyLog.dd("ShowcaseView表示中のため無視")
            return
        }

        val list = activity.mDeck.value ?: return
        val info = list.value[position]

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(activity)
        dialogBuilder.setTitle(info.getDefaultPageTitle(activity.applicationContext))

        // タブ削除
        if (info.isDefaultAccountHomeTab()) {
            // 削除不可
            MyLog.dd("デフォルトのタイムラインは削除不可")
        } else {
            // Deleting is offered for every pane except the default account home tab.
            dialogBuilder.addMenu(R.string.menu_delete_tab, TPIcons.delete) {
                list.value.removeAt(position)
                activity.mDeck.value = list
            }
        }

        when (info.type) {
            PaneType.TW_LIST -> {
                // リスト名変更
                dialogBuilder.addMenu(R.string.menu_change_name, TPIcons.changeListName) {
                    activity.mainUseCaseProvider.showChangeTabNameDialog(activity, info) {
                        info.param.listName = it
                        activity.mDeck.value = list
                    }
                }
            }
            PaneType.TW_SEARCH -> {
                // Search tabs without a searchName get no keyword entry.
                if (info.param.searchName != null) {
                    // 検索ワード変更
                    dialogBuilder.addMenu(R.string.menu_change_keyword, TPIcons.searchConfig) {
                        activity.mainUseCaseProvider.showChangeTabNameDialog(activity, info) {
                            info.param.searchName = it
                            activity.mDeck.value = list
                        }
                    }
                }
            }
            else -> {
            }
        }

        // アカウント変更
        if (info.type === PaneType.TW_LIST || info.type === PaneType.TW_USER_TWEET) {
            // Changing the account is offered only for list tabs and user tweet tabs.
            dialogBuilder.addMenu(R.string.change_account, TPIcons.accounts) {
                showAccountSelectMenuForChangeTabAccountOfTwitter(info)
            }
        }

        // 色変更
        dialogBuilder.addMenu(R.string.change_color, info.iconId, FuncColor.config) {
            changeTabColor(info)
        }

        // 起動時ペイン変更
        dialogBuilder.addMenu(R.string.set_startup_pane, TPIcons.homeTab) {
            setStartupPane(info)
        }

        // 移動
        if (position != 0) {
            // Move entries are hidden where they would do nothing: the first row gets no
            // move-to-top and the last row no move-to-bottom, so a single-tab deck gets neither.
            dialogBuilder.addMenu(R.string.menu_scroll_to_top, TPIcons.moveToUp) {
                moveToTopOrBottom(position, true)
            }
        }
        if (position != list.getSize() - 1) {
            dialogBuilder.addMenu(R.string.menu_scroll_to_bottom, TPIcons.moveToDown) {
                moveToTopOrBottom(position, false)
            }
        }

        // The cancel entry has no action of its own.
        dialogBuilder.addMenu(R.string.menu_cancel, TPIcons.cancel) {
            // cancel
        }

        dialogBuilder.show()
    }
}
