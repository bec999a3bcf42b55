package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Hands each emission, as an untyped Object, to forwardLoadingStateEvent with the stored Function1.
 */
public final class BottomToolbarLoadingStateEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarLoadingStateEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardLoadingStateEvent(this.event, obj);
    }
}
