package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Relays each observed value to forwardSearchEvent, unconverted, along with the Function1 held here.
 */
public final class BottomToolbarSearchEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarSearchEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardSearchEvent(this.event, obj);
    }
}
