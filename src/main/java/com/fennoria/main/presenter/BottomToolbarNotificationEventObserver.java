package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

/**
 * Forwards every value delivered to onChanged to forwardNotificationEvent along with the stored
 * Function1.
 */
public final class BottomToolbarNotificationEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarNotificationEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        BottomToolbarPresenter.forwardNotificationEvent(this.event, obj);
    }
}
