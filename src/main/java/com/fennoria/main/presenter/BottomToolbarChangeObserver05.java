package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import pa.l_2;

/**
 * Delegates each observed value, without casting, to forwardListsEvent with the l_2 held here.
 */
public final class BottomToolbarChangeObserver05 implements Observer {
    public final l_2 viewModel;

    public BottomToolbarChangeObserver05(l_2 bottomToolbarViewModel) {
        this.viewModel = bottomToolbarViewModel;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardListsEvent(this.viewModel, obj);
    }
}
