package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Relays each observed value, without casting, to forwardHomeEvent with the l_2 kept here.
 */
public final class BottomToolbarChangeObserver18 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver18(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeEvent(this.viewModel, obj);
    }
}
