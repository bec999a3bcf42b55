package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Delegates each observed value, without casting, to forwardListsEvent with the Function1 held here.
 */
public final class BottomToolbarChangeObserver05 implements Observer {
    public final Function1 viewModel;

    public BottomToolbarChangeObserver05(Function1 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardListsEvent(this.viewModel, obj);
    }
}
