package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each emitted value, untyped, to forwardTrendEvent together with the Function1 stored here.
 */
public final class BottomToolbarTrendEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarTrendEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendEvent(this.event, obj);
    }
}
