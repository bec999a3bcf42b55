package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Forwards every observed value to forwardImageOnlyLongEvent, passing it as Object together with
 * the stored l_2.
 */
public final class BottomToolbarChangeObserver19 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver19(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardImageOnlyLongEvent(this.viewModel, obj);
    }
}
