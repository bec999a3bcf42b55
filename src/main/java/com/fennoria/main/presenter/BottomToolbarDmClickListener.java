/*
 * Turns a tap on the view it is registered on into a call to BottomToolbarPresenter.onDmClick.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarDmClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarDmClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Passes the stored presenter and the tapped view, unchanged.
        BottomToolbarPresenter.onDmClick(this.presenter, view);
    }
}
