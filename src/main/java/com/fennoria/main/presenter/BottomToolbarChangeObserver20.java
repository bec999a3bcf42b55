package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each emission goes straight to forwardReloadLongEvent with the Function1 fixed at construction.
 */
public final class BottomToolbarChangeObserver20 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver20(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadLongEvent(this.viewModel, obj);
    }
}
