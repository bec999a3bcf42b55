/*
 * Routes long presses on the toolbar's alternative title view to the setup presenter's static
 * handler.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class SetupToolbarLongClickListener implements View.OnLongClickListener {
    public final SetupToolbarPresenter presenter;

    public SetupToolbarLongClickListener(SetupToolbarPresenter setupToolbarPresenter) {
        this.presenter = setupToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning the handler's boolean lets the handler decide whether the press counts as
        // consumed.
        return SetupToolbarPresenter.onAlternativeTitleLongClick(this.presenter, view);
    }
}
