/*
 * Sends each tap on its view to BottomToolbarPresenter.onImageOnlyClick, paired with the presenter
 * held in the final field.
 */
package com.fennoria.main.presenter;

import android.view.View;

public final class BottomToolbarImageOnlyClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;

    public BottomToolbarImageOnlyClickListener(BottomToolbarPresenter bottomToolbarPresenter) {
        this.presenter = bottomToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only this static call runs per tap.
        BottomToolbarPresenter.onImageOnlyClick(this.presenter, view);
    }
}
