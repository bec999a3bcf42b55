/*
 * Forwards each tap on its view to BottomToolbarPresenter.onScrollToBottomClick, carrying the
 * presenter the listener was built with.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarScrollToBottomClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarScrollToBottomClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both arguments go through as received.
        BottomToolbarPresenter.onScrollToBottomClick(this.presenter, view);
    }
}
