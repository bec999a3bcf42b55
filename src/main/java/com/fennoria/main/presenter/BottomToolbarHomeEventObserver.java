package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value, without casting, to forwardHomeEvent with the Function1 kept here.
 */
public final class BottomToolbarHomeEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarHomeEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeEvent(this.event, obj);
    }
}
