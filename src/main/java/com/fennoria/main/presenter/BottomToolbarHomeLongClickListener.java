/*
 * Forwards a long press on its view to BottomToolbarPresenter.onHomeLongClick with the presenter
 * given at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarHomeLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarHomeLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Android treats a true result as the long press being consumed.
        return BottomToolbarPresenter.onHomeLongClick(this.presenter, view);
    }
}
