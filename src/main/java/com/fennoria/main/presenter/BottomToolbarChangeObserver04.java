package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * When attached to LiveData, onChanged runs on the main thread, so forwardNotificationLongEvent
 * does too.
 */
public final class BottomToolbarChangeObserver04 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver04(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNotificationLongEvent(this.viewModel, obj);
    }
}
