package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Forwards each observed value, unconverted, to forwardReloadEvent with the l_2 fixed at
 * construction.
 */
public final class BottomToolbarChangeObserver09 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver09(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadEvent(this.viewModel, obj);
    }
}
