/*
 * Opens an icon menu for the deck page at pageIndex, titled with that page's default title,
 * offering a colour change or the tab editor.
 */
package com.fennoria.main.presenter

import android.content.Intent
import com.fennoria.FennoRia
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R

/**
 * The menu of one tab, from a long press on the tab strip: its colour, or the tab editor.
 */
class ShowTabConfigMenuPresenter(private val tp: FennoRia, private val pageIndex: Int) {
    fun show() {
        // getOrNull gives null for an index outside the deck, e.g. pageIndex 5 on a 3-page deck,
        // so nothing opens.
        val paneInfo = tp.viewModel.deckValue.getOrNull(pageIndex) ?: return
        val dialog = tp.createIconAlertDialogBuilderFromIconProvider()
        dialog.setTitle(paneInfo.getDefaultPageTitle(tp))
        dialog.addMenu(R.string.menu_set_color_label_short, TPIcons.editColorLabel) {
            // Runs only when the colour dialog reports a change: the deck is saved first, then
            // every tab is redrawn.
            tp.mainUseCaseProvider.showChangeTabColorDialog(tp, paneInfo) {
                tp.viewModel.saveDeckIfHome()
                tp.updateAllTabs()
            }
        }
        dialog.addMenu(R.string.menu_page_config, TPIcons.tabCustomize) {
            tp.launchConfig(Intent().setClassName(tp, "com.fennoria.tab_edit.TabEditActivity"))
        }
        dialog.show()
    }
}
