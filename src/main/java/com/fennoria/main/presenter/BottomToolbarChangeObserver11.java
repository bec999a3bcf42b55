package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Relays each observed value to forwardHomeLongEvent, paired with the l_2 instance kept here.
 */
public final class BottomToolbarChangeObserver11 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver11(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeLongEvent(this.viewModel, obj);
    }
}
