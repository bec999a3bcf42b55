/*
 * An androidx Observer that hands each emitted value, as a raw Object, to
 * BottomToolbarPresenter.forwardSearchLongEvent.
 */
package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

public final class BottomToolbarSearchLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarSearchLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The stored Function1 is passed first, the value second.
        BottomToolbarPresenter.forwardSearchLongEvent(this.event, obj);
    }
}
