package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each value delivered to onChanged is passed unchanged to forwardDmEvent with the stored Function1.
 */
public final class BottomToolbarChangeObserver16 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver16(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardDmEvent(this.viewModel, obj);
    }
}
