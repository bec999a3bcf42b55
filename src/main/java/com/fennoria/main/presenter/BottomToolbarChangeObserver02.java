package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Raw Observer: the value arrives untyped as Object and goes unchanged to forwardSearchLongEvent.
 */
public final class BottomToolbarChangeObserver02 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver02(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardSearchLongEvent(this.viewModel, obj);
    }
}
