/*
 * A dialog click listener bound to one language string and the debug-menu presenter. On a click it
 * hands both, plus the dialog and the clicked index, to the presenter's static language-item
 * handler.
 */
package com.fennoria.main.presenter;

import android.content.DialogInterface;

public final class DebugMenuLanguageDialogListener implements DialogInterface.OnClickListener {
    public final String language;
    public final ShowDebugMenuPresenter presenter;

    public DebugMenuLanguageDialogListener(String str, ShowDebugMenuPresenter showDebugMenuPresenter) {
        this.language = str;
        this.presenter = showDebugMenuPresenter;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The value in which is the index or button code that Android reports for the clicked
        // dialog entry.
        ShowDebugMenuPresenter.onLanguageListItemClick(this.language, this.presenter, dialogInterface, which);
    }
}
