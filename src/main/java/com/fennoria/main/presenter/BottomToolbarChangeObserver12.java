package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Forwards every emitted value to forwardNewTweetEvent without inspecting it, along with the
 * stored l_2.
 */
public final class BottomToolbarChangeObserver12 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver12(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNewTweetEvent(this.viewModel, obj);
    }
}
