/*
 * Routes a tap on the view it listens to into BottomToolbarPresenter.onNewTweetClick, with the
 * stored presenter.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarNewTweetClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarNewTweetClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The view argument is whichever view Android reports as clicked.
        BottomToolbarPresenter.onNewTweetClick(this.presenter, view);
    }
}
