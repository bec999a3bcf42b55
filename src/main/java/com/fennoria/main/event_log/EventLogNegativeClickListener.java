/*
 * Handles the dialog's negative button without any state, handing the dialog and button code to
 * ShowEventLogPresenter.onNegativeButtonClick.
 */
package com.fennoria.main.event_log;

import android.content.DialogInterface;

public final class EventLogNegativeClickListener implements DialogInterface.OnClickListener {
    public EventLogNegativeClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ShowEventLogPresenter.onNegativeButtonClick(dialogInterface, which);
    }
}
