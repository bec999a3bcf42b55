package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value to forwardHomeLongEvent, paired with the Function1 instance kept here.
 */
public final class BottomToolbarHomeLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarHomeLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardHomeLongEvent(this.event, obj);
    }
}
