package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Forwards every value delivered to onChanged to forwardNotificationEvent along with the stored
 * l_2.
 */
public final class BottomToolbarChangeObserver03 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver03(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNotificationEvent(this.viewModel, obj);
    }
}
