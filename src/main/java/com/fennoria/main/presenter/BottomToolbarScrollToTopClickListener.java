/*
 * Routes taps on its view to BottomToolbarPresenter.onScrollToTopClick together with the presenter
 * given at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarScrollToTopClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarScrollToTopClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is forwarded unchanged with the presenter.
        BottomToolbarPresenter.onScrollToTopClick(this.presenter, view);
    }
}
