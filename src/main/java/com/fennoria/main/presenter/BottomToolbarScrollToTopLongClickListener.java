/*
 * Passes a long press on its view to BottomToolbarPresenter.onScrollToTopLongClick along with the
 * presenter held in the final field.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarScrollToTopLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarScrollToTopLongClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // A true result tells Android the long press was consumed.
        return BottomToolbarPresenter.onScrollToTopLongClick(this.presenter, view);
    }
}
