/*
 * Routes a long press on its view to BottomToolbarPresenter.onSearchLongClick with the presenter
 * stored at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarSearchLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarSearchLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning true tells Android the long press was handled.
        return BottomToolbarPresenter.onSearchLongClick(this.presenter, view);
    }
}
