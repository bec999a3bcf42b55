package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each emission reaches forwardScrollToBottomEvent as a raw Object together with the Function1 captured
 * earlier.
 */
public final class BottomToolbarChangeObserver08 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver08(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToBottomEvent(this.viewModel, obj);
    }
}
