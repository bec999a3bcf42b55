package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Each value delivered to onChanged is passed unchanged to forwardDmEvent with the stored Function1.
 */
public final class BottomToolbarDmEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarDmEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardDmEvent(this.event, obj);
    }
}
