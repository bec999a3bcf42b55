package com.fennoria.main.presenter

import android.content.Intent
import android.view.View
import com.fennoria.FennoRia
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.main.event_log.ShowEventLogPresenter

/**
 * The main option menu of the bottom toolbar's "…" button (and the MENU key): settings, the tab
 * editor, the theme, the accounts and the event log.
 */
class ShowMainOptionMenuPresenter(private val tp: FennoRia) {

    /**
     * anchor is the button the menu belongs to; the menu is a dialog, so it only tells that the
     * button is there.
     */
    fun show(anchor: View?) {
        val dialog = tp.createIconAlertDialogBuilderFromIconProvider()
        dialog.addMenu(R.string.menu_config, TPIcons.config) {
            tp.launchConfig(tp.activityProvider.createConfigActivityIntent(tp))
        }
        dialog.addMenu(R.string.menu_page_config, TPIcons.tabCustomize) {
            // the tab editor, by name: it is another module's screen
            tp.launchConfig(Intent().setClassName(tp, "com.fennoria.tab_edit.TabEditActivity"))
        }
        dialog.addMenu(R.string.theme, TPIcons.previewLayout) {
            tp.mainUseCaseProvider.showThemeSelectMenu(tp)
        }
        dialog.addMenu(R.string.menu_show_account_list, TPIcons.accounts) {
            tp.mainUseCaseProvider.showAccountListDialog(tp)
        }
        dialog.addMenu(R.string.menu_event, TPIcons.event) {
            ShowEventLogPresenter(tp).show()
        }
        dialog.show()
    }
}
