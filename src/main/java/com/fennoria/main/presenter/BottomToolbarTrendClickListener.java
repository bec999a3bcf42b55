/*
 * Forwards each tap on its view to BottomToolbarPresenter.onTrendClick with the presenter set at
 * construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarTrendClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarTrendClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is handed on unchanged.
        BottomToolbarPresenter.onTrendClick(this.presenter, view);
    }
}
