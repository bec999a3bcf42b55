package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Delegates each observed value, without casting, to forwardListsEvent with the Function1 held here.
 */
public final class BottomToolbarListsEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarListsEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardListsEvent(this.event, obj);
    }
}
