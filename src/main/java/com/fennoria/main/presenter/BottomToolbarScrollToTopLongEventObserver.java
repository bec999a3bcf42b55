package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Passes the untyped emitted value and the stored Function1 straight to forwardScrollToTopLongEvent.
 */
public final class BottomToolbarScrollToTopLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarScrollToTopLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToTopLongEvent(this.event, obj);
    }
}
