package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards every emitted value to forwardNewTweetEvent without inspecting it, along with the
 * stored Function1.
 */
public final class BottomToolbarChangeObserver12 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver12(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNewTweetEvent(this.viewModel, obj);
    }
}
