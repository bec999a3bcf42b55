/*
 * Hands a tap on its view to BottomToolbarPresenter.onReplyClick, paired with the presenter set at
 * construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarReplyClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarReplyClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The presenter is passed first, the view second.
        BottomToolbarPresenter.onReplyClick(this.presenter, view);
    }
}
