/*
 * Hands each tap on its view to BottomToolbarPresenter.onHomeClick along with the presenter set at
 * construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarHomeClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarHomeClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The presenter goes first, the tapped view second.
        BottomToolbarPresenter.onHomeClick(this.presenter, view);
    }
}
