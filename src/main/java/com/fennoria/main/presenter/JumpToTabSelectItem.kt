/*
 * Acts as a selection callback: it stores the chosen account and tab as the jump target of a
 * bottom toolbar button, writes that button's settings to shared preferences, and then refreshes
 * the button's image description.
 */
package com.fennoria.main.presenter

import android.view.View
import android.widget.ImageButton
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.BottomToolbarJumpToButton
import com.fennoria.domain.TabId

internal class JumpToTabSelectItem(private val jumpToButton: BottomToolbarJumpToButton, private val mainAccountIdWIN: AccountIdWIN, private val tabId: TabId, private val presenter: BottomToolbarPresenter, private val toolbarFunction: BottomToolbarFunction) : () -> Unit {
    override fun invoke() {
        jumpToButton.setJumpToTabId(mainAccountIdWIN.accountId, tabId)
        val pref = PrefUtil.getSharedPreferences()
        // save writes the button's values into the editor, and apply() then commits them
        // asynchronously.
        pref.edit().apply {
            jumpToButton.save(this)
        }.apply()

        // 表示を更新
        val buttonItem = BottomToolbar.buttons.firstOrNull { it.function == toolbarFunction } ?: return
        // If no toolbar button has this function, the lookup above returns early, so the setting
        // is saved but no view is refreshed.
        val buttonLayout = presenter.tp.findViewById<View>(buttonItem.layoutId)
        val button = presenter.tp.findViewById<View>(buttonItem.buttonId) as ImageButton
        presenter.setupToolbarImageDescription(buttonLayout, button, toolbarFunction, buttonItem.color, buttonItem.subIconId)
    }
}
