/*
 * Forwards every click to ShowEventLogPresenter.onAdapterClick together with the presenter and
 * adapter captured at construction, so one static handler can serve the pair this listener was
 * built with.
 */
package com.fennoria.main.event_log;

import android.view.View;

public final class EventLogAdapterClickListener implements View.OnClickListener {
    public final EventLogAdapter adapter;
    public final ShowEventLogPresenter presenter;

    public EventLogAdapterClickListener(final ShowEventLogPresenter presenter, final EventLogAdapter eventLogAdapter) {
        this.presenter = presenter;
        this.adapter = eventLogAdapter;
    }

    @Override
    public final void onClick(View view) {
        ShowEventLogPresenter.onAdapterClick(this.presenter, this.adapter, view);
    }
}
