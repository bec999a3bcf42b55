package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * When attached to LiveData, the latest value can be redelivered on reactivation, reaching
 * forwardScrollToTopEvent again.
 */
public final class BottomToolbarChangeObserver06 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver06(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToTopEvent(this.viewModel, obj);
    }
}
