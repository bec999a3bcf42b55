package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Relays each emitted value to forwardDmLongEvent, passing the l_2 instance fixed at construction.
 */
public final class BottomToolbarChangeObserver01 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver01(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardDmLongEvent(this.viewModel, obj);
    }
}
