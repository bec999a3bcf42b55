package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards each observed value, unconverted, to forwardReloadEvent with the Function1 fixed at
 * construction.
 */
public final class BottomToolbarReloadEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarReloadEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardReloadEvent(this.event, obj);
    }
}
