package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Raw Observer: the value arrives untyped as Object and goes unchanged to forwardSearchLongEvent.
 */
public final class BottomToolbarChangeObserver02 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver02(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardSearchLongEvent(this.viewModel, obj);
    }
}
