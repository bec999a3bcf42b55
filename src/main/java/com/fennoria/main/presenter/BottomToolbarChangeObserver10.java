package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Hands each emission, as an untyped Object, to forwardLoadingStateEvent with the stored l_2.
 */
public final class BottomToolbarChangeObserver10 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver10(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardLoadingStateEvent(this.viewModel, obj);
    }
}
