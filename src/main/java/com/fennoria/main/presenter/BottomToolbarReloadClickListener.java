/*
 * Passes a tap on its view to BottomToolbarPresenter.onReloadClick along with the presenter given
 * to the constructor.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarReloadClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarReloadClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is handed on as is.
        BottomToolbarPresenter.onReloadClick(this.presenter, view);
    }
}
