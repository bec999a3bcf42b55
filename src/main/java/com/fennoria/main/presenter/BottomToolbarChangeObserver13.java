package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Passes each observed value and the Function1 held since construction straight to
 * forwardImageOnlyEvent.
 */
public final class BottomToolbarChangeObserver13 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver13(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardImageOnlyEvent(this.viewModel, obj);
    }
}
