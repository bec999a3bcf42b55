package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Each value delivered to onChanged is passed unchanged to forwardDmEvent with the stored l_2.
 */
public final class BottomToolbarChangeObserver16 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver16(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardDmEvent(this.viewModel, obj);
    }
}
