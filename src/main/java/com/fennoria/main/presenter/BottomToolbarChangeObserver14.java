package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Relays each emitted value, untyped, to forwardTrendEvent together with the l_2 stored here.
 */
public final class BottomToolbarChangeObserver14 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver14(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendEvent(this.viewModel, obj);
    }
}
