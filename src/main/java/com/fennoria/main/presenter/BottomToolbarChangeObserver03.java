package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards every value delivered to onChanged to forwardNotificationEvent along with the stored
 * Function1.
 */
public final class BottomToolbarChangeObserver03 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver03(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNotificationEvent(this.viewModel, obj);
    }
}
