/*
 * When the positive button is pressed, hands the presenter, the checked-items array, a Function1
 * and the event log list to ShowEventLogPresenter.onPositiveButtonClick.
 */
package com.fennoria.main.event_log;

import android.content.DialogInterface;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class EventLogPositiveClickListener implements DialogInterface.OnClickListener {
    public final boolean[] checkedItems;
    public final List eventLogs;
    public final ShowEventLogPresenter presenter;
    public final Function1 target;

    public EventLogPositiveClickListener(final ShowEventLogPresenter  presenter, final boolean[] checkedItems, final Function1 target, final List list) {
        this.presenter = presenter;
        // Only the array reference is stored, so any changes made to the array before the button
        // is pressed are what the presenter receives.
        this.checkedItems = checkedItems;
        this.target = target;
        this.eventLogs = list;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ShowEventLogPresenter.onPositiveButtonClick(this.presenter, checkedItems, target, eventLogs, dialogInterface, which);
    }
}
