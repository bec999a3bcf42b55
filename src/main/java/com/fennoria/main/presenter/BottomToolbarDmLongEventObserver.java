package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each emitted value to forwardDmLongEvent, passing the Function1 instance fixed at construction.
 */
public final class BottomToolbarDmLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarDmLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardDmLongEvent(this.event, obj);
    }
}
