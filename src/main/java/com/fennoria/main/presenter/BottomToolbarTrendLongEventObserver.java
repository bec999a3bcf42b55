package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards each observed value to forwardTrendLongEvent, with the Function1 captured at construction.
 */
public final class BottomToolbarTrendLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarTrendLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardTrendLongEvent(this.event, obj);
    }
}
