package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each emission reaches forwardScrollToBottomEvent as a raw Object together with the Function1 captured
 * earlier.
 */
public final class BottomToolbarScrollToBottomEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarScrollToBottomEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardScrollToBottomEvent(this.event, obj);
    }
}
