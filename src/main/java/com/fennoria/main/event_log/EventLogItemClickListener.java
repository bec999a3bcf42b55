/*
 * Forwards each item click to ShowEventLogPresenter.onItemClick along with the presenter it was
 * built with, passing the list, row view, position and row id unchanged.
 */
package com.fennoria.main.event_log;

import android.view.View;
import android.widget.AdapterView;

public final class EventLogItemClickListener implements AdapterView.OnItemClickListener {
    public final ShowEventLogPresenter presenter;

    public EventLogItemClickListener(final ShowEventLogPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ShowEventLogPresenter.onItemClick(presenter, adapterView, view, position, id);
    }
}
