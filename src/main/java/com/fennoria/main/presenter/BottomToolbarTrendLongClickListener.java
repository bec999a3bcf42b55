/*
 * Sends a long press on its view to BottomToolbarPresenter.onTrendLongClick together with the
 * presenter held since construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarTrendLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarTrendLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Android reads a true result as the long press being consumed.
        return BottomToolbarPresenter.onTrendLongClick(this.presenter, view);
    }
}
