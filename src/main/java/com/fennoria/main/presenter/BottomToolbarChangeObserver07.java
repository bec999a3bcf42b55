package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Passes the untyped emitted value and the stored Function1 straight to forwardScrollToTopLongEvent.
 */
public final class BottomToolbarChangeObserver07 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver07(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToTopLongEvent(this.viewModel, obj);
    }
}
