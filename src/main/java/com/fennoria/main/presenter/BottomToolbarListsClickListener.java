/*
 * Sends taps on its view to BottomToolbarPresenter.onListsClick with the presenter stored when the
 * listener was made.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarListsClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarListsClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is passed through unchanged.
        BottomToolbarPresenter.onListsClick(this.presenter, view);
    }
}
