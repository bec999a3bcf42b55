package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards each emission to forwardJumpToOtherTabEvent; the value is passed as Object, not cast
 * here.
 */
public final class BottomToolbarChangeObserver17 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver17(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardJumpToOtherTabEvent(this.viewModel, obj);
    }
}
