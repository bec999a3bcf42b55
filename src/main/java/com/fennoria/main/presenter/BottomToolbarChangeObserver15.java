package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Forwards each observed value to forwardTrendLongEvent, with the l_2 captured at construction.
 */
public final class BottomToolbarChangeObserver15 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver15(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendLongEvent(this.viewModel, obj);
    }
}
