/*
 * An androidx Observer whose onChanged passes each emitted value, without casting, to
 * BottomToolbarPresenter.forwardNotificationLongEvent.
 */
package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

public final class BottomToolbarNotificationLongEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarNotificationLongEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The Function1 stored at construction is passed first.
        BottomToolbarPresenter.forwardNotificationLongEvent(this.event, obj);
    }
}
