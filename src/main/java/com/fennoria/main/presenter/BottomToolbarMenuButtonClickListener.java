/*
 * Forwards taps on its view to BottomToolbarPresenter.onMenuButtonClick, carrying the presenter
 * that was passed to the constructor.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarMenuButtonClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarMenuButtonClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both arguments reach the static method as received.
        BottomToolbarPresenter.onMenuButtonClick(this.presenter, view);
    }
}
