/*
 * Routes a long press on its view to BottomToolbarPresenter.onReloadLongClick with the presenter
 * held since construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarReloadLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarReloadLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The returned boolean tells Android whether the long press was consumed.
        return BottomToolbarPresenter.onReloadLongClick(this.presenter, view);
    }
}
