package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each emitted value, untyped, to forwardTrendEvent together with the Function1 stored here.
 */
public final class BottomToolbarChangeObserver14 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver14(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendEvent(this.viewModel, obj);
    }
}
