package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value to forwardSearchEvent, unconverted, along with the Function1 held here.
 */
public final class BottomToolbarChangeObserver21 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver21(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardSearchEvent(this.viewModel, obj);
    }
}
