package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value to forwardHomeLongEvent, paired with the Function1 instance kept here.
 */
public final class BottomToolbarChangeObserver11 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver11(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeLongEvent(this.viewModel, obj);
    }
}
