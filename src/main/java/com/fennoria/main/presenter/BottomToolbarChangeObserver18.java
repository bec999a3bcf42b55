package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value, without casting, to forwardHomeEvent with the Function1 kept here.
 */
public final class BottomToolbarChangeObserver18 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver18(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeEvent(this.viewModel, obj);
    }
}
