/*
 * Shows the main screen's keyboard shortcut list as a plain text message in a new alert dialog on
 * each call.
 */
package com.fennoria.main.presenter

import androidx.appcompat.app.AlertDialog
import com.fennoria.FennoRia
import com.fennoria.main.R

/**
 * The keys the main screen answers (Shift + ?).
 */
class ShowKeyboardShortCutHelpPresenter(private val tp: FennoRia) {
    fun show() {
        // The OK button has a null listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder(tp)
            .setMessage(
                "?: this help\n" +
                    "MENU: menu\n" +
                    "DEL: bottom toolbar / page\n" +
                    "BACK: close side menu, startup tab, finish\n" +
                    "BACK (long): side menu\n" +
                    "VOLUME: as set in the settings"
            )
            .setPositiveButton(R.string.common_ok, null)
            .show()
    }
}
