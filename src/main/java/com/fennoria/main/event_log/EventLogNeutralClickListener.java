/*
 * Handles the dialog's neutral button without any state; it only forwards the dialog and button
 * code to ShowEventLogPresenter.onNeutralButtonClick.
 */
package com.fennoria.main.event_log;

import android.content.DialogInterface;

public final class EventLogNeutralClickListener implements DialogInterface.OnClickListener {
    public EventLogNeutralClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ShowEventLogPresenter.onNeutralButtonClick(dialogInterface, which);
    }
}
