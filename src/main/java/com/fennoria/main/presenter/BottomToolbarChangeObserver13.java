package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Passes each observed value and the l_2 held since construction straight to
 * forwardImageOnlyEvent.
 */
public final class BottomToolbarChangeObserver13 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver13(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardImageOnlyEvent(this.viewModel, obj);
    }
}
