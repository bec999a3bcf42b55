package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Hands each emission, as an untyped Object, to forwardLoadingStateEvent with the stored Function1.
 */
public final class BottomToolbarChangeObserver10 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver10(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardLoadingStateEvent(this.viewModel, obj);
    }
}
