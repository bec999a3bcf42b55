package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Relays each observed value to forwardSearchEvent, unconverted, along with the l_2 held here.
 */
public final class BottomToolbarChangeObserver21 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver21(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardSearchEvent(this.viewModel, obj);
    }
}
