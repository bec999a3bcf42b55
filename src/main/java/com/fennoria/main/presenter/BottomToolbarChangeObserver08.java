package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Each emission reaches forwardScrollToBottomEvent as a raw Object together with the l_2 captured
 * earlier.
 */
public final class BottomToolbarChangeObserver08 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver08(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToBottomEvent(this.viewModel, obj);
    }
}
