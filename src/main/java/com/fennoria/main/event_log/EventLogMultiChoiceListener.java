/*
 * Holds no state and sends each check or uncheck, with the item index and its new state, to
 * ShowEventLogPresenter.onMultiChoiceClick.
 */
package com.fennoria.main.event_log;

import android.content.DialogInterface;

public final class EventLogMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public EventLogMultiChoiceListener() {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        ShowEventLogPresenter.onMultiChoiceClick(dialogInterface, which, isChecked);
    }
}
