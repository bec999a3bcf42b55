package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each emission goes straight to forwardReloadLongEvent with the Function1 fixed at construction.
 */
public final class BottomToolbarReloadLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarReloadLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadLongEvent(this.event, obj);
    }
}
