package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards every observed value to forwardImageOnlyLongEvent, passing it as Object together with
 * the stored Function1.
 */
public final class BottomToolbarImageOnlyLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarImageOnlyLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardImageOnlyLongEvent(this.event, obj);
    }
}
