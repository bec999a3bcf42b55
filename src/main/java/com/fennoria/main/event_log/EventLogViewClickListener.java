/*
 * Forwards each clicked view, together with the presenter given at construction, to
 * ShowEventLogPresenter.onViewClick.
 */
package com.fennoria.main.event_log;

import android.view.View;

public final class EventLogViewClickListener implements View.OnClickListener {
    public EventLogViewClickListener(ShowEventLogPresenter showEventLogPresenter) {
        this.presenter = showEventLogPresenter;
    }

    public final ShowEventLogPresenter presenter;

    @Override
    public final void onClick(View view) {
        ShowEventLogPresenter.onViewClick(this.presenter, view);
    }
}
