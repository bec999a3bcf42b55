/*
 * An androidx Observer: onChanged forwards each emitted value, untyped, to
 * BottomToolbarPresenter.forwardScrollToTopEvent.
 */
package com.fennoria.main.presenter;

import androidx.lifecycle.Observer;
import kotlin.jvm.functions.Function1;

public final class BottomToolbarScrollToTopEventObserver implements Observer {
    public final Function1 event;

    public BottomToolbarScrollToTopEventObserver(Function1 event) {
        this.event = event;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        // The Function1 held since construction is passed alongside every value.
        BottomToolbarPresenter.forwardScrollToTopEvent(this.event, obj);
    }
}
