/*
 * Delivers taps on its view to BottomToolbarPresenter.onSearchClick with the presenter fixed at
 * construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarSearchClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarSearchClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The view is the one Android reports as clicked.
        BottomToolbarPresenter.onSearchClick(this.presenter, view);
    }
}
