/*
 * Delivers each tap on its view to BottomToolbarPresenter.onNotificationClick together with the
 * presenter fixed at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarNotificationClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarNotificationClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Reads the presenter from the final field each time.
        BottomToolbarPresenter.onNotificationClick(this.presenter, view);
    }
}
