/*
 * Pairs one TextView with the toolbar setup presenter and, on a click, hands both and the clicked
 * view to the presenter's alternative-title click handler.
 */
package com.fennoria.main.presenter;

import android.view.View;
import android.widget.TextView;

public final class SetupToolbarTextClickListener implements View.OnClickListener {
    public final SetupToolbarPresenter presenter;
    public final TextView textView;

    public SetupToolbarTextClickListener(TextView textView, SetupToolbarPresenter setupToolbarPresenter) {
        this.textView = textView;
        this.presenter = setupToolbarPresenter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The stored TextView is passed separately from the clicked view argument, so the handler
        // receives both.
        SetupToolbarPresenter.onAlternativeTitleClick(this.textView, this.presenter, view);
    }
}
