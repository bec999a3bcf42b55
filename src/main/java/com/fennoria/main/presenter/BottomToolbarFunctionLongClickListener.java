/*
 * Sends a long press on a bottom toolbar view to the presenter's static jump-to-other-tab
 * long-click handler, with the presenter and toolbar function fixed at construction.
 */
package com.fennoria.main.presenter;

import android.view.View;

import com.fennoria.domain.BottomToolbarFunction;

public final class BottomToolbarFunctionLongClickListener implements View.OnLongClickListener {
    public final BottomToolbarPresenter presenter;
    public final BottomToolbarFunction function;

    public BottomToolbarFunctionLongClickListener(BottomToolbarPresenter bottomToolbarPresenter, BottomToolbarFunction bottomToolbarFunction) {
        this.presenter = bottomToolbarPresenter;
        this.function = bottomToolbarFunction;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The handler's boolean is returned unchanged, so it alone decides whether Android treats
        // the long press as consumed.
        return BottomToolbarPresenter.onJumpToOtherTabFunctionLongClick(this.presenter, this.function, view);
    }
}
