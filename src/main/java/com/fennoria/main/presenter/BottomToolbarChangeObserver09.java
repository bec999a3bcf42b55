package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards each observed value, unconverted, to forwardReloadEvent with the Function1 fixed at
 * construction.
 */
public final class BottomToolbarChangeObserver09 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver09(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadEvent(this.viewModel, obj);
    }
}
