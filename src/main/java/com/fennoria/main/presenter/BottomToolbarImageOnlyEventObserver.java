package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Passes each observed value and the Function1 held since construction straight to
 * forwardImageOnlyEvent.
 */
public final class BottomToolbarImageOnlyEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarImageOnlyEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardImageOnlyEvent(this.event, obj);
    }
}
