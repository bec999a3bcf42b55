package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Passes the untyped emitted value and the stored l_2 straight to forwardScrollToTopLongEvent.
 */
public final class BottomToolbarChangeObserver07 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver07(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToTopLongEvent(this.viewModel, obj);
    }
}
