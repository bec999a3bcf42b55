package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Each emission goes straight to forwardReloadLongEvent with the l_2 fixed at construction.
 */
public final class BottomToolbarChangeObserver20 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver20(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadLongEvent(this.viewModel, obj);
    }
}
