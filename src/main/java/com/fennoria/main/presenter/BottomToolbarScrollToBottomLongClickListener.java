/*
 * Sends a long press on its view to BottomToolbarPresenter.onScrollToBottomLongClick with the
 * presenter stored at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarScrollToBottomLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarScrollToBottomLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Android reads a true result as the long press being handled.
        return BottomToolbarPresenter.onScrollToBottomLongClick(this.presenter, view);
    }
}
