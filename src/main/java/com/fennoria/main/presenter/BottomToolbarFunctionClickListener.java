/*
 * Sends a click on a bottom toolbar view to the presenter's static jump-to-other-tab handler,
 * along with the presenter and toolbar function fixed when the listener was built.
 */
package com.fennoria.main.presenter;

import android.view.View;

import com.fennoria.domain.BottomToolbarFunction;

public final class BottomToolbarFunctionClickListener implements View.OnClickListener {
    public final BottomToolbarPresenter presenter;
    public final BottomToolbarFunction function;

    public BottomToolbarFunctionClickListener(BottomToolbarPresenter bottomToolbarPresenter, BottomToolbarFunction bottomToolbarFunction) {
        this.presenter = bottomToolbarPresenter;
        this.function = bottomToolbarFunction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The handler gets both stored fields plus the clicked view, and this listener keeps no
        // state of its own.
        BottomToolbarPresenter.onJumpToOtherTabFunctionClick(this.presenter, this.function, view);
    }
}
