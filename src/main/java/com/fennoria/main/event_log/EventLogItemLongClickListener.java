/*
 * When an item is long-clicked, passes the presenter, dialog and adapter fixed at construction,
 * plus the event's arguments, to ShowEventLogPresenter.onItemLongClick.
 */
package com.fennoria.main.event_log;

import android.view.View;
import android.widget.AdapterView;

public final class EventLogItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final EventLogAdapter adapter;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final ShowEventLogPresenter presenter;

    public EventLogItemLongClickListener(final ShowEventLogPresenter presenter, final androidx.appcompat.app.AlertDialog dialog, final EventLogAdapter eventLogAdapter) {
        this.presenter = presenter;
        this.dialog = dialog;
        this.adapter = eventLogAdapter;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The presenter's result goes back to the list; true marks the long click as consumed, so
        // the normal item click is not also delivered.
        return ShowEventLogPresenter.onItemLongClick(this.presenter, this.dialog, this.adapter, adapterView, view,  position, id);
    }
}
