package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards each observed value to forwardTrendLongEvent, with the Function1 captured at construction.
 */
public final class BottomToolbarChangeObserver15 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver15(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendLongEvent(this.viewModel, obj);
    }
}
