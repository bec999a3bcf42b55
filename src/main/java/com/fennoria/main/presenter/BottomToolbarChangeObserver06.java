package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * When attached to LiveData, the latest value can be redelivered on reactivation, reaching
 * forwardScrollToTopEvent again.
 */
public final class BottomToolbarChangeObserver06 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver06(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToTopEvent(this.viewModel, obj);
    }
}
